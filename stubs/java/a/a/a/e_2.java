// Stand-in for the rating-prompt library's button listener (obfuscated names are the API the
// app calls): told which DialogInterface.BUTTON_* was pressed.
package a.a.a;

public interface e_2 {
    void a(int which);
}
