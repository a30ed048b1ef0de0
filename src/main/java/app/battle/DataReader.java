package app.battle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class DataReader extends Canvas implements Runnable {
}
