// Stand-in for the application that the update server delivers, which is outside this project:
// it only opens a window, so that a start of the installed jar can be seen.
import javax.swing.JFrame;

public class StandIn {

    public static void main(String[] args) {
        JFrame frame = new JFrame("Stand-in application");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(320, 120);
        frame.setVisible(true);
    }
}
