/*
 * Decorates a merge listener. Every event reaches the wrapped listener first, and only a
 * successful merge also reports the merged file to the auto-minutes service.
 */
package com.obtaren.qwnote.quabezo

/** 合并成功后通知服务本地文件已就绪。 */
internal class MergeFilesListener(
  private val listener: QuabezoFileMergeListener,
  private val identities: List<QuabezoFileIdentity>,
  private val impl: QuabezoImpl,
) : QuabezoFileMergeListener {
  override fun onStarted() {
    listener.onStarted()
  }

  override fun onProgress(percent: Int, message: String) {
    listener.onProgress(percent, message)
  }

  override fun onError(code: String, message: String) {
    listener.onError(code, message)
  }

  override fun onSuccess(file: QuabezoMergedFile) {
    listener.onSuccess(file)
    // Only the first identity's deviceId is used. With no identities, an empty deviceId goes to
    // resolveBoundDeviceId.
    val identity = identities.firstOrNull()
    impl.autoMinutesService.onLocalFileReady(
      QuabezoFileIdentity(impl.resolveBoundDeviceId(identity?.deviceId.orEmpty()), file.fid)
    )
  }
}
