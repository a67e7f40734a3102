// Stand-in for the security guard SDK's initializer.
package com.alibaba.wireless.security.open;

import android.content.Context;

public interface IInitializer {
    int initialize(Context context) throws SecException;
}
