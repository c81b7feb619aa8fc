/*
 * Stand-in for a ShareSDK framework class (ShareSDK is not served); only its nested class a is
 * named, as the return type of Platform.filterShareContent.
 */
package cn.sharesdk.framework.a.b;

public class f {

    public static class a {
    }
}
