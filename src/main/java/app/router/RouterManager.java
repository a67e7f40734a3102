package app.router;

import app.lwp.transport.ConnectionType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public interface RouterManager {
  /**
   * 获取当前最好vip
   *
   * @param useLongLinkPort 是否用longlink port
   * @return 一个最合适vip
   */
  Vip getBestVip(boolean useLongLinkPort);

  /**
   * 获取当前最好vip
   *
   * @param connectionType 连接类型
   * @return 一个最合适vip
   */
  Vip getBestVipOfType(ConnectionType connectionType);

  /**
   * 获取合适的vips
   *
   * @param useLongLinkPort 是否用longlink port
   * @return 当前合适的vip list
   */
  List<Vip> getSuitableVips(boolean useLongLinkPort);

  /**
   * 获取合适的vips
   *
   * @param connectionType 连接类型
   * @return 当前合适的vip list
   */
  List<Vip> getSuitableVipsOfType(ConnectionType connectionType);

  /**
   * 返回local ip stack type
   */
  int getLocalIpStackType();

  /**
   * 是否可用
   */
  boolean isAvailable();

  /**
   * 标记uri fail
   *
   * @param uri                         uri
   * @param useLongLinkPort             是否使用longlink port
   * @param openLongConnectionInterface true: 连接失败，false: 连接异常断开
   */
  void markUriFailed(URI uri, boolean useLongLinkPort, boolean openLongConnectionInterface);

  /**
   * 标记uri success
   *
   * @param uri             uri
   * @param useLongLinkPort 是否使用longlink port
   */
  void markUriSuccess(URI uri, boolean useLongLinkPort);

  /**
   * network change时候调用
   */
  void onNetworkChanged();

  /**
   * 设置路由变化监听
   */
  void onConfigChanged(RouteListener listener);

  /**
   * 将当前uri从路由中移除
   *
   * @param uri             uri
   * @param useLongLinkPort 是否使用longlink port
   */
  void removeInvalidVip(URI uri, boolean useLongLinkPort);

  /**
   * 清空路由
   */
  void clear();

  /**
   * 初始化路由库
   */
  void init();

  /**
   * 是否收到太频繁的请求了
   *
   * @return 如果当前请求太频繁，返回true
   */
  boolean isRequestTooFrequent();

  /**
   * 批量更新域名
   *
   * @param vips 需要增加的域名列表
   */
  void updateVips(ArrayList<Vip> vips);

  /**
   * Asks for a route lookup; lwpDown selects the HTTP lookup instead of the LWP one.
   */
  void requestLookup(boolean lwpDown);


  /**
   * 异步查询路由结果回调
   */
  public static interface RouterCallback {
    /**
     * 获取调度信息成功
     */
    void onSuccess();

    /**
     *  获取调度信息失败
     * @param s: 失败错误信息
     */
    void onFailure(String s);
  }
}
