package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Store page (page 10, state 17), opened by the script with the option in game.lastScene and
 * the amount in game.prevScene. It shows buildPurchaseText's prompt; confirming asks the billing
 * service through requestPurchase, back closes. Granting a paid purchase is the billing
 * service's (it gets the item id); unpaid, the player is told and gets nothing.
 */
public final class StoreScreen extends BaseScreen {
    StoreScreen(GameLevel level) {
        super(level);
        this.measureList();
        mode = 1;
        this.lines = new String[] { "确定购买" };
        this.describe(this.game.buildPurchaseText(this.game.lastScene, this.game.prevScene)[0]);
    }

    void update(int key) {
        if (key == -6 || key == -5 || key == 53) {
            if (!this.game.requestPurchase(this.game.lastScene, String.valueOf(this.game.prevScene), 0, 0)) {
                ChoiceDialog.get(this.game).show("购买未成功", null, 2);
            }
            this.close();
        }
        else if (key == -7) {
            this.close();
        }
    }

    void paint(Graphics graphics) {
        this.drawList(graphics, "", 3);
    }
}
