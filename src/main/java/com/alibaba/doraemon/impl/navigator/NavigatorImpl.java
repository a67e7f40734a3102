/*
 * Resolves a URL to an activity and starts it, trying in turn the registered NavHook objects, a
 * per-URL cache, several PackageManager queries and an alias URL before giving up. A caller must
 * call from(context) first. to() then keeps the intent, rewriter and request code in instance
 * fields, which the later start and a start deferred until after login reuse. The authenticator,
 * page-switch listener, resolve filter, aliases and cache are static, so setting them through one
 * instance affects every instance. Activities that declare a login need can be held back until the
 * authenticator's login completes.
 */
package com.alibaba.doraemon.impl.navigator;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.SparseArray;

import com.alibaba.android.dingtalk.permission.compat.util.rimet.TraceUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.navigator.Authenticator;
import com.alibaba.doraemon.navigator.IntentRewriter;
import com.alibaba.doraemon.navigator.NavHook;
import com.alibaba.doraemon.navigator.Navigator;
import com.alibaba.doraemon.navigator.NavigatorHook;
import com.alibaba.doraemon.navigator.PageSwitchListener;
import com.alibaba.doraemon.navigator.ResolveInfoFilter;
import com.alibaba.doraemon.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NavigatorImpl implements Navigator {

    /**
     * Upper bound for mUrl2ActivityInfo; once reached, one entry is dropped before each new put.
     */
    private static final int MAX_BUFFERD_ACTIVITYINFO = 50;
    private static final String LOG_TAG = "Navigator";
    /**
     * Keyed by the exact URL string, so URLs that differ only in query or case are cached
     * separately; only own-package resolutions are stored.
     */
    static private Map<String, ResolveInfo> mUrl2ActivityInfo = new ConcurrentHashMap<String, ResolveInfo>();
    static private Authenticator sAuthenticator;
    static private PageSwitchListener sSwitchListener;

    //是否登录后转发
    static private Navigator sAuthenticatorNav;
    private static ResolveInfoFilter sResolveInfoFilter;
    private static final String NAV_LOGIN = "Navlogin";

    /**
     * Read only by getAliasUri; an empty value keeps the URL's own scheme or host.
     */
    private static String sSchemeAlias;
    private static String sHostAlias;

    private IntentRewriter mIntentRewriter;
    private Context mContext;
    private Intent mIntent;
    /**
     * -1 means no result is expected; startActivityImpl uses startActivityForResult only for other
     * values with an Activity context.
     */
    private int mRequestCode = -1;
    /**
     * Set in from(); to() compares the target package with it to decide whether a result is cached
     * and its login meta-data read.
     */
    private String mMyPackageName;

    @Override
    public void to(String url) {
        // The overloads all funnel into the five-argument to(), with no package, category or
        // rewriter and requestCode -1 unless given.
        to(url, null, null, (IntentRewriter)null);
    }

    @Override
    public void to(String url, String packageName) {
        to(url, packageName, null);
    }

    @Override
    public void to(String url, IntentRewriter rewriter) {
        to(url, null, null, rewriter);
    }

    @Override
    public boolean to(String url, String packageName, IntentRewriter rewriter) {
        return to(url, packageName, null, rewriter);
    }

    @Override
    public boolean to(String url, String packageName, String category, IntentRewriter rewriter) {
        return to(url, packageName, category, rewriter, -1);
    }

    @Override
    public void to(String url, int requestCode) {
        to(url, null, requestCode);
    }

    @Override
    public void to(String url, IntentRewriter rewriter, int requestCode) {
        to(url, null, null, rewriter, requestCode);
    }

    /**
     * Returns true when a hook handled the intent, a start was attempted, or a login was started
     * to defer the start. Returns false on missing context, empty url, missing PackageManager, a
     * failed query or no match. The rewriter runs on a copy before hooks see it and again on
     * mIntent in startActivity, so it can be invoked twice per navigation.
     */
    @Override
    public boolean to(String url, String packageName, String category, IntentRewriter rewriter, int requestCode) {
        boolean isSpecialUrl;

        if (mContext == null) {
            DoraemonLog.outLogError(LOG_TAG, "context is null");
            return false;
        }

        if (TextUtils.isEmpty(url)) {
            DoraemonLog.outLogError(LOG_TAG, "app starts a null-url switch");
            return false;
        }

        // Kept in fields because hookIntent, startActivityImpl and loginFinshAndForward read them
        // rather than parameters.
        mRequestCode = requestCode;
        mIntentRewriter = rewriter;
        Uri targetURI = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(targetURI);
        if (!TextUtils.isEmpty(category)) {
            intent.addCategory(category);
        }
        // intent stays without a package for the last-resort query, while mIntent is restricted to
        // the given package or, by default, this app's own.
        mIntent = new Intent(intent);
        if (!TextUtils.isEmpty(packageName)) {
            mIntent.setPackage(packageName);
        } else {
            //如果packageName为空，则限定包名
            mIntent.setPackage(mContext.getPackageName());
        }

        //让hook逻辑处于第一优先级(先改写intent）
        Intent newIntent = new Intent(mIntent);
        if (null != mIntentRewriter) {
            newIntent = mIntentRewriter.onIntentRewrite(newIntent);
        }

        // Only switches on extra diagnostic logging for URLs containing forward.html; routing is
        // identical.
        isSpecialUrl = containSpecialUrl(url);

        // Hooks receive the rewritten copy and the request code; the first that returns true ends
        // navigation before any query is made.
        if (hookIntent(mContext, newIntent)) {
            if (isSpecialUrl) {
                DoraemonLog.outLogError(LOG_TAG, "hook url");
            }
            return true;
        }

        //需要区分宿主-之间的跳转
        List<ResolveInfo> activityInfos = null;
        //对于自身组件的跳转，直接采取内置路由方式；对于需要动态路由，建议使用者自己搜索分包，然后自己强制传入包名来处理跳转
        boolean myselfPkg = mIntent.getPackage().equals(mMyPackageName);

        // A cache hit skips the first three query steps. With no package argument myselfPkg is
        // true, because mIntent was given the context's own package.
        if (myselfPkg && mUrl2ActivityInfo.containsKey(url)) {
            activityInfos = new ArrayList<ResolveInfo>();
            activityInfos.add(mUrl2ActivityInfo.get(url));
        }

        PackageManager pm = mContext.getPackageManager();
        if (null == pm) {
            DoraemonLog.outLogError(LOG_TAG, "NavigatorImpl to pm is null");
            return false;
        }

        // 1、先取非DEFAULT category的，若取不到，再取MATCH_DEFAULT_ONLY的
        if (activityInfos == null || activityInfos.size() == 0) {
            try {
                // This query can return matches whose filter has the DEFAULT category; those are
                // stripped below, so this step keeps only matches whose filter lacks it.
                activityInfos = pm.queryIntentActivities(mIntent, 192);
            } catch (Exception e) {
                e.printStackTrace();
                DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 1 e =" + e.getMessage() + "url =" + url);
                return false;
            }

            // 过滤掉标识为android.intent.category.DEFAULT，但是非默认category的
            if (activityInfos != null) {
                final int N = activityInfos.size();
                // Iterates from the end so removing index i-1 never shifts an element not yet
                // visited; with 3 results it checks indices 2, 1, 0. A result with no filter is
                // kept.
                for (int i = N; i > 0; i--) {
                    IntentFilter intentFilter = activityInfos.get(i - 1).filter;
                    if (intentFilter != null && intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                        activityInfos.remove(i - 1);
                    }
                }
            }
        }

        if (isSpecialUrl) {
            DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 1 activityInfos.size =" + (activityInfos == null ? 0 : activityInfos.size()));
        }

        // 2、再取MATCH_DEFAULT_ONLY的
        if (activityInfos == null || activityInfos.size() == 0) {
            try {
                // GET_META_DATA fills activityInfo.metaData, which the Navlogin check further down
                // reads.
                activityInfos = pm.queryIntentActivities(mIntent, PackageManager.GET_META_DATA | PackageManager.MATCH_DEFAULT_ONLY);
            } catch (Exception e) {
                e.printStackTrace();
                DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 2 e =" + e.getMessage() + "url =" + url);
                return false;
            }
        }

        if (isSpecialUrl) {
            DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 2 activityInfos.size =" + (activityInfos == null ? 0 : activityInfos.size()));
        }

        // 3、最后检查下别名
        if (activityInfos == null || activityInfos.size() == 0) {
            // Null when no alias is set, which leaves activityInfos empty for the final fallback.
            Uri aliasUri = getAliasUri(url);
            if (aliasUri != null) {
                // The copy leaves mIntent's data untouched, so a start after an alias match still
                // carries the original URL while the component comes from the alias match.
                Intent intentCopy = new Intent(mIntent);
                intentCopy.setData(aliasUri);

                try {
                    activityInfos = pm.queryIntentActivities(intentCopy, 192);
                } catch (Exception e) {
                    e.printStackTrace();
                    DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 3 e =" + e.getMessage() + "url =" + url);
                    return false;
                }

                if (isSpecialUrl) {
                    DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 3 activityInfos.size =" + (activityInfos == null ? 0 : activityInfos.size()));
                }

                if (activityInfos != null) {
                    final int N = activityInfos.size();
                    for (int i = N; i > 0; i--) {
                        IntentFilter intentFilter = activityInfos.get(i - 1).filter;
                        if (intentFilter != null && intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                            activityInfos.remove(i - 1);
                        }
                    }
                }

                if (isSpecialUrl) {
                    DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 3.1 activityInfos.size =" + (activityInfos == null ? 0 : activityInfos.size()));
                }

                if (activityInfos == null || activityInfos.size() == 0) {
                    try {
                        activityInfos = pm.queryIntentActivities(intentCopy, PackageManager.GET_META_DATA | PackageManager.MATCH_DEFAULT_ONLY);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 4 e =" + e.getMessage() + "url =" + url);
                        return false;
                    }
                }
            }
        }

        if (isSpecialUrl) {
            DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 4 activityInfos.size =" + (activityInfos == null ? 0 : activityInfos.size()));
        }

        boolean needLogin = false;
        //未找到 尝试下intent.setPackage问题
        if ((activityInfos == null || activityInfos.size() == 0) && TextUtils.isEmpty(packageName)) {
            // Taken only when the caller gave no package: it drops the own-package restriction and
            // makes the unrestricted intent the new mIntent. Clearing myselfPkg means the result
            // is neither cached nor checked for Navlogin meta-data.
            mIntent = intent;
            myselfPkg = false;
            try {
                activityInfos = pm.queryIntentActivities(intent, 0);
            } catch (Exception e) {
                e.printStackTrace();
                DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 5 e =" + e.getMessage() + "url =" + url);
                return false;
            }
        }

        if (isSpecialUrl) {
            DoraemonLog.outLogError(LOG_TAG, "queryIntentActivities 5 activityInfos.size =" + (activityInfos == null ? 0 : activityInfos.size()));
        }

        if (activityInfos != null && activityInfos.size() != 0) {
            // The first match is the default; a registered ResolveInfoFilter may pick another, and
            // a null from it keeps the first.
            ResolveInfo resolveInfo = activityInfos.get(0);

            if (sResolveInfoFilter != null) {
                ResolveInfo onFilter = sResolveInfoFilter.onFilter(activityInfos);
                if (onFilter != null) {
                    resolveInfo = onFilter;
                }
            }

            if (myselfPkg) {
                //对本包时，缓存ActivityInfo以提高效率
                //将结果缓存
                if (mUrl2ActivityInfo.size() >= MAX_BUFFERD_ACTIVITYINFO) {
                    // Evicts whichever key the key set lists first, not necessarily the oldest, so
                    // the map never grows past 50 entries.
                    mUrl2ActivityInfo.remove(mUrl2ActivityInfo.keySet().toArray()[0]);
                }
                mUrl2ActivityInfo.put(url, resolveInfo);
            }

            //检查是否需要重登录，但又不强制在登录态下才能跳转
            if (null != sAuthenticator && sAuthenticator.isLogin()) {
                //已经登录，直接跳转(优先级最高，不管需不需要登录都可以跳转）
                try {
                    // A logged-in session skips the Navlogin check. Only NullPointerException is
                    // caught, so the AndroidRuntimeException that startActivity throws for a
                    // non-Activity context without FLAG_ACTIVITY_NEW_TASK reaches the caller. True
                    // is returned even after a caught failure.
                    startActivity(url, resolveInfo.activityInfo, mIntent, mIntentRewriter, mRequestCode);
                    if (isSpecialUrl) {
                        DoraemonLog.outLogError(LOG_TAG, "startActivity  url");
                    }
                } catch (NullPointerException e) {
                    TraceUtils.trace(String.format("NavigatorImpl.to fail:url=%s,action=%s", url, mIntent.getAction()));
                    DoraemonLog.outLogError(LOG_TAG, String.format("NavigatorImpl.to fail:url=%s,action=%s", url, mIntent.getAction()));
                }
                return true;
            }

            //是否需要登录
            if (myselfPkg) {
                // needLogin is true if either the activity's Navlogin meta-data or the URL's
                // Navlogin query parameter says so. For example, absent meta-data with
                // ?Navlogin=true gives true, while ?Navlogin=yes parses as false.
                if (resolveInfo.activityInfo.metaData != null) {
                    needLogin = resolveInfo.activityInfo.metaData.getBoolean(NAV_LOGIN);
                }

                try {
                    // getQueryParameter throws UnsupportedOperationException for opaque URIs such
                    // as mailto:x, hence the catch; a missing parameter parses to false.
                    needLogin |= Boolean.parseBoolean(targetURI.getQueryParameter(NAV_LOGIN));
                } catch (Exception e) {
                    DoraemonLog.outLogError(LOG_TAG, "url=" + url + "，e =" + e.getMessage());
                }

                if (needLogin) {
                    if (null == sAuthenticator) {
                        DoraemonLog.e(LOG_TAG, "Activity need login. But Authenticator is not setted.");
                        return false;
                    } else {
                        //填充ComponentInfo
                        mIntent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));

                        // Returns true without starting anything; the rest of the navigation is
                        // left to the caller once login finishes.
                        sAuthenticatorNav = this;
                        sAuthenticator.login(mContext);

                        //调用者自行完成后续工作
                        return true;
                    }
                }

            }

            //不需要登录/或者已登录
            startActivity(url, resolveInfo.activityInfo, mIntent, mIntentRewriter, mRequestCode);
            if (isSpecialUrl) {
                DoraemonLog.outLogError(LOG_TAG, "needLogin=false startActivity");
            }
            return true;
        } else {

            // Reached only when every query came back empty. With both switches on and API 30 or
            // higher, the unrestricted intent is started without resolution, since package
            // visibility from API 30 can hide other apps' activities from queryIntentActivities.
            // An exception here falls through to the log and false.
            if (CommonUtils.isTarget30FeatureEnable(mContext) && Build.VERSION.SDK_INT >= 30) {
                if (DoraemonSwitch.isGp()) {
                    try {
                        // Built from intent, not mIntent, so it has no package restriction or
                        // explicit component and the system picks the target.
                        Intent unrestrictedIntent = new Intent(intent);
                        if (null != mIntentRewriter) {
                            unrestrictedIntent = mIntentRewriter.onIntentRewrite(unrestrictedIntent);
                        }

                        if (!(mContext instanceof Activity)) {
                            //from 后面为 Application 时，不加 flag 会 crash
                            unrestrictedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        startActivityImpl(unrestrictedIntent);
                        if (isSpecialUrl) {
                            DoraemonLog.outLogError(LOG_TAG, "startActivityImpl ");
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        DoraemonLog.outLogError(LOG_TAG, "startActivityImpl url =" + url + ", e=" + e.getMessage());
                    }
                }
            }

            DoraemonLog.outLogError(LOG_TAG, "activityInfos == null || activityInfos.size() == 0 url=" + url);
        }
        return false;
    }

    /**
     * Drives only the verbose error-level logging; true for any URL containing forward.html
     * anywhere, its query included.
     */
    private boolean containSpecialUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        boolean result = false;
        if (url.contains("forward.html")) {
            result = true;
        }
        return result;
    }

    private Uri getAliasUri(String url) {
        if (TextUtils.isEmpty(sSchemeAlias) && TextUtils.isEmpty(sHostAlias)) {
            return null;
        }

        Uri raw = Uri.parse(url);
        Uri.Builder ub = new Uri.Builder();
        ub.scheme(TextUtils.isEmpty(sSchemeAlias) ? raw.getScheme() : sSchemeAlias);

        ub.authority(TextUtils.isEmpty(sHostAlias) ? raw.getAuthority() : sHostAlias);

        ub.path(raw.getPath());

        ub.query(raw.getQuery());

        ub.fragment(raw.getFragment());

        return ub.build();
    }

    /**
     * hook
     */
    private void hookIntent() {

        // 优先级最高
        SparseArray<NavigatorHook> priorHookers = NavHookerMap.mPriorHookers;

        NavigatorHook hooker = priorHookers.get(4);
        if (hooker != null) {
            hooker.hook(mContext, mIntent);
        } else {
            // 其他的顺序没用
            for (int idx = 0; ; idx++) {
                if (idx >= priorHookers.size())
                    break;
                int key = priorHookers.keyAt(idx);
                if (key == 4)
                    continue;
                hooker = priorHookers.get(key);
                if (hooker != null) {
                    hooker.hook(mContext, mIntent);
                }
            }
        }
    }

    // 依次交给已注册的 NavHook 处理，任一处理成功即返回 true
    private boolean hookIntent(Context context, Intent intent) {
        // Walks the shared list on the calling thread in registration order; once one hook returns
        // true, later hooks are not consulted.
        for (NavHook hook : NavHookManager.sNavHooks) {
            if (hook.hook(context, intent, mRequestCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 直接根据url使用系统标准的startactivity方法，from和intent,是正确配置的
     */
    private void startActivity(String url, ActivityInfo activityInfo, Intent intent, IntentRewriter rewriter, int requestCode) {

        //明确component信息
        boolean isSpecialUrl = containSpecialUrl(url);
        if (isSpecialUrl) {
            DoraemonLog.outLogError(LOG_TAG, "url startActivity");
        }
        // Works on the field mIntent, which every call site also passes as intent; setting the
        // component makes the start explicit to the resolved activity.
        mIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));

        //部分机型清空action
        if (Build.MODEL != null) {
            // For device models whose name contains either string the action is cleared, so the
            // start relies on the explicit component and data alone.
            if (Build.MODEL.contains("1607-A01")
                    || Build.MODEL.contains("1605-A01")
            ) {
                mIntent.setAction(null);
                if (isSpecialUrl) {
                    DoraemonLog.outLogError(LOG_TAG, "setAction(null)");
                }
            }
        }

        // The rewriter runs after the component and action are set, so it can still change or
        // replace them.
        if (null != rewriter) {
            mIntent = rewriter.onIntentRewrite(mIntent);
        }

        // 运行模式为4时跳过FLAG_ACTIVITY_NEW_TASK检查
        if (4 != Doraemon.getRunningMode()) {
            // Outside running mode 4, an Application or Service context without
            // FLAG_ACTIVITY_NEW_TASK throws instead of starting. The throw sits outside the try
            // below and reaches the caller.
            if ((mContext instanceof Application || mContext instanceof Service)
                    && (mIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
                if (isSpecialUrl) {
                    DoraemonLog.outLogError(
                            LOG_TAG,
                            "Calling startActivity() from outside of an Activitycontext requires the FLAG_ACTIVITY_NEW_TASK flag."
                                    + "Is this really what you want?");
                }

                throw new AndroidRuntimeException(
                        "Calling startActivity() from outside of an Activity  context requires the FLAG_ACTIVITY_NEW_TASK flag. Is this really what you want?");
            }
        }

        // The listener hears the final data URI after rewriting and before the start, so it is
        // notified even if the start then fails.
        if (null != sSwitchListener && mIntent.getData() != null) {
            sSwitchListener.onPageSwitch(mIntent.getData().toString());
        }

        // Failures from the platform start are logged and swallowed, so to() still reports true.
        try {
            startActivityImpl(mIntent);

            if (isSpecialUrl) {
                DoraemonLog.outLogError(LOG_TAG, " requestCode=" + requestCode);
            }
        } catch (Exception e) {
            DoraemonLog.e(LOG_TAG, "navigate to " + activityInfo.name + " failed.");
            DoraemonLog.outLogError(LOG_TAG, "NavigatorImpl startActivity:" + activityInfo.name + " exception:" + e.toString());
        }
    }


    @Override
    public void clearCache() {
        if (null != mUrl2ActivityInfo) {
            mUrl2ActivityInfo.clear();
        }
    }

    @Override
    public NavigatorImpl from(Context context) {
        // A null context is ignored in running mode 4, keeping any earlier context; otherwise it
        // throws. Returns this for chaining, as in from(activity).to(url).
        if (null != context) {
            mContext = context;
            mMyPackageName = context.getPackageName();
        } else if (4 != Doraemon.getRunningMode()) {
            throw new RuntimeException("context is null !");
        }
        return this;
    }

    private void startActivityImpl(Intent intent) {
        // startActivityForResult needs an Activity, so a request code with any other context falls
        // back to a plain start and no result is delivered.
        if (mRequestCode != -1 && mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, mRequestCode);
        } else {
            mContext.startActivity(intent);
        }
    }

    @Override
    public void loginFinshAndForward() {
        //同一个异步通过变量来，在统一的线程来完成
        Navigator nav = sAuthenticatorNav;
        // Only the navigator stored in sAuthenticatorNav completes a deferred start; any other
        // instance delegates to it, and nothing happens when it is null.
        if (nav != this) {
            if (nav != null) {
                nav.loginFinshAndForward();
            }
        } else {
            // The rewriter runs again on the held intent. The field is cleared at the end, so a
            // repeated call does nothing.
            if (null != mIntentRewriter) {
                mIntent = mIntentRewriter.onIntentRewrite(mIntent);
            }
            if (null != sSwitchListener) {
                //主动调用
                sSwitchListener.onPageSwitch(mIntent.getData().toString());
            }
            startActivityImpl(mIntent);
            sAuthenticatorNav = null;
        }
    }

    @Override
    public void setLoginProcesser(Authenticator authenticator) {
        // Static, so one authenticator serves all navigators; null turns off the logged-in
        // shortcut and makes Navlogin targets fail.
        sAuthenticator = authenticator;
    }

    @Override
    public void setPageSwitchListener(PageSwitchListener pageSwitchListener) {
        sSwitchListener = pageSwitchListener;
    }

    @Override
    public void setResolveInfoFilter(ResolveInfoFilter resolveInfoFilter) {
        sResolveInfoFilter = resolveInfoFilter;
    }

    @Override
    public void setUrlAlias(String scheme, String host) {
        // Either value may be empty to keep the URL's own part; both empty turns the alias step
        // off.
        sSchemeAlias = scheme;
        sHostAlias = host;
    }
}
