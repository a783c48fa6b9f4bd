// Stand-in for an item of the QuickAction popup library: an action id and a title.
package net.londatiga.android;

public class ActionItem {
    final int actionId;
    final String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }
}
