/*
 * A menu button that asks for confirmation, then wipes saved career progress with
 * SaveStorage.resetState and opens a new career through the owning GameMenuScreen.
 */
package unnamed;

public final class NewCareerItem extends Button {
    private final GameMenuScreen menu;

    public NewCareerItem(GameMenuScreen menu, String text, String ticker) {
        super(text, ticker);
        this.menu = menu;
    }

    public final void onActivate() {
        (new Thread() {
            private final NewCareerItem item;

            {
                this.item = NewCareerItem.this;
            }

            public final void run() {
                // The dialog runs on a new thread, so onActivate returns at once. State is reset
                // before the career opens so the new screen sees cleared progress. Cancel leaves
                // everything as it was.
                if (TextDialog.showAndWait(NewCareerItem.getMenu(this.item), NewCareerItem.getMenu(this.item).localize("gamemenu.warnnewcarier", "All game progress will be lost. Are you agree?"), NewCareerItem.getMenu(this.item).localize(".warning", "Warning!"), NewCareerItem.getMenu(this.item).localize(".ok", "Ok"), NewCareerItem.getMenu(this.item).localize(".cancel", "Cancel"), NewCareerItem.getMenu(this.item).background)) {
                    SaveStorage.resetState();
                    GameMenuScreen.openCareer(NewCareerItem.getMenu(this.item));
                }

            }
        }).start();
    }

    public static GameMenuScreen getMenu(NewCareerItem item) {
        return item.menu;
    }
}
