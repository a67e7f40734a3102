// Stand-in for the Mozi conference SDK: the flash minutes IDL service, reached through LiteRPC.
package com.alibaba.android.mozisdk.mozi.idl.service

interface FlashMinutesAppV2I
