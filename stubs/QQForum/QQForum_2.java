// Stand-in for the bulletin-board client that the main menu calls on a null reference.
// There is no forum here: no page opens and the board is never showing.
package QQForum;

public class QQForum_2 {

    public static void enterPage(int page) {
    }

    public static boolean isInForumBBS() {
        return false;
    }
}
