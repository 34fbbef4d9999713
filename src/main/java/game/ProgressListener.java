package game;

/**
 * 加载进度回调。
 */
public interface ProgressListener {

    /**
     * 加载进度变化时回调。
     *
     * @param percent 当前进度
     */
    void onProgress(int percent);
}
