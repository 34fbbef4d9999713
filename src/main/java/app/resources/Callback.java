package app.resources;

/**
 * 回调标记接口。没有任何方法通过它调用。
 */
public interface Callback {
}
