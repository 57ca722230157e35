// Stand-in for the ControlP5 library, which no registry here serves: a controller's caption.
package controlP5;

public class Label {

    String text;
    boolean upperCase = true;

    Label(String text) {
        this.text = text;
    }

    public void toUpperCase(boolean flag) {
        upperCase = flag;
    }

    String shown() {
        if (upperCase) {
            return text.toUpperCase();
        }
        return text;
    }
}
