/*
 * Runs on its own thread, passing loadProgress 0 through 99 to the listener on that thread, then
 * clears GameCanvas.paused so the game loop resumes full frames.
 */
package game;

/**
 * 加载任务：在后台线程中把加载进度逐步推进到 100，并逐次通知监听器。
 */
final class LoadTask implements Runnable {

    LoadTask(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public final void run() {
        while (game.GameCanvas.loadProgress < 100) {
            progressListener.onProgress(game.GameCanvas.loadProgress);
            game.GameCanvas.loadProgress++;
        }
        game.GameCanvas.paused = false;
    }
    private final ProgressListener progressListener;
}
