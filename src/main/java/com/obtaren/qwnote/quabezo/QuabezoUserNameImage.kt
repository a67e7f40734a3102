package com.obtaren.qwnote.quabezo

/**
 * 用户名图像的渲染结果。
 *
 * @param path  BMP 文件绝对路径
 * @param md5   BMP 文件 MD5
 */
data class QuabezoUserNameImage(
    val path: String,
    val md5: String
)
