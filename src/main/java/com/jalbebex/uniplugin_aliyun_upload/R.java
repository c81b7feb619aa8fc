package com.jalbebex.uniplugin_aliyun_upload;

/**
 * 资源类
 */
public final class R {

    private R(){}
}
