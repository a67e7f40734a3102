// Stand-in for the MMKV migration manager: the native MMKV store is not in the build, so preferences
// stay in SharedPreferences only.
package com.dingtalk.nestwrap.mmkv;

public class MMKVMigrateManager {
}
