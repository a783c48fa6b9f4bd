// Stand-in for an item of the action popup library (its obfuscated names are the API the app
// calls): an id and a title.
package d.a.a;

public class a_2 {
    final int id;
    final String title;

    public a_2(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
