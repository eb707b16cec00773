/*
 * Runs the game's full-screen menus: title sequence, main and system menus, text pages, confirm
 * and choice boxes, dialogs, save slots, tabbed character menus, item grids, shops, dice betting,
 * forging and achievement checks. Most routines are blocking loops that take a Graphics2 from
 * Game.getGraphics, read Input, draw through Ui and end each pass with Game.waitFrame. Item grids
 * share listItems, pageItems, gridRows, gridCursor and gridPage, so setList must run before
 * fillPage, and selectQuantity leaves its total in price for the caller. Scrolling lists share
 * window fields that initWindow resets. runStateMachine dispatches on menuState, which tab screens
 * set back to 0 when they exit.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStoreException;

public final class MenuScreen {
	/**
	 * State of runStateMachine: 0 is the tab bar and 1 to 8 open the tab at tabIndex + 1. The tab
	 * screens store 0 again when they exit, so the next pass shows the bar.
	 */
	private static int menuState;
	/**
	 * When true, the next state-0 pass plays the tab slide-in. runStateMachine sets it on entry
	 * and clears it after one pass, so returning from a tab does not replay the slide-in.
	 */
	private static boolean animateTabs;
	static String[] tabNames;
	/**
	 * Selected tab on the bar. Wrapping in both directions keeps it within 0..tabNames.length - 1.
	 */
	private static int tabIndex;
	/**
	 * Created in runGamble and set back to null when that screen exits. rollDice drives its
	 * actions, and rollDice is only reached from the betting screens that runGamble opens.
	 */
	private static Actor dice;
	/**
	 * Last dice roll, 0 to 5, one below the face value. rollDice shows action diceValue + 2, and
	 * the bet screens treat 0 to 2 as small and 0, 2 and 4 as odd faces.
	 */
	public static byte diceValue;
	/**
	 * Row count of the current grid. setList sets it to items.length / 6 + 1, kept within 4..30,
	 * and vertical moves stop at its last row.
	 */
	private static int gridRows;
	/**
	 * Full list behind the current grid. gridCursor indexes it directly, so cells past its end are
	 * empty and each confirm checks the bound first.
	 */
	private static Item[] listItems;
	/**
	 * Absolute cell of the grid cursor in listItems: the row is gridCursor / 6 and the column is
	 * gridCursor % 6.
	 */
	private static int gridCursor;
	private static boolean active;
	/**
	 * Twenty-four cells (four rows of six) copied from listItems starting at row gridPage.
	 * fillPage rebuilds it whenever the list or the first visible row changes.
	 */
	private static Item[] pageItems;
	/**
	 * First visible grid row. The drawing helpers subtract gridPage * 6 from gridCursor to get the
	 * on-screen cell, 0..23.
	 */
	private static int gridPage;
	/**
	 * Total that selectQuantity sets from the entered count. Callers add it to gold or subtract it
	 * right after, so no other selectQuantity call may come in between.
	 */
	private static int price;
	/**
	 * Skill ids that showTextWindowFull checks against the lead mate. The final two entries are -1
	 * and count as usable without a check.
	 */
	public static final int[] battleActions;
	/**
	 * windowStart and windowEnd are the inclusive list indices of the first and last visible rows
	 * of a scrolling list.
	 */
	private static int windowStart;
	private static int windowEnd;
	/**
	 * Slot count of the visible list window. A value of 0 means the list is empty, and windowSlice
	 * and scrollWindow then do nothing.
	 */
	private static int windowSize;
	/**
	 * Position of the selected entry inside the window. windowSlice recomputes it and the cursor
	 * row is drawn from it.
	 */
	private static int windowIndex;
	/**
	 * Horizontal offset shared by drawTitleBar and drawTitleScreen. Each call moves it 20 pixels
	 * left and adds one image width once it passes that width, so the tiled strip loops.
	 */
	private static short scrollX;

	/**
	 * Help page text. '|' is the separator that XTools.wrapText breaks lines on in showScrollText.
	 */
	private static final String HELP_TEXT = "|\u6e38\u620f\u63cf\u8ff0||\u5143\u671d\u672b\u5e74\uff0c\u660e\u6d2a\u6b66\u7687\u5e1d\u6731\u5143\u748b\u5728\u5357\u4eac\u79f0\u5e1d\u540e\uff0c\u6731\u5143\u748b\u5fa1\u9a7e\u4eb2\u5f81\uff0c\u5e73\u5b9a\u53cd\u53db\u3002\u3002\u3002||\u5728\u8fd9\u7fa4\u96c4\u56db\u8d77\uff0c\u82f1\u96c4\u8f88\u51fa\u7684\u4e71\u4e16\u5e74\u4ee3\uff0c\u6211\u4eec\u7684\u7537\u4e3b\u89d2-\u5f20\u5b50\u9f99\u6a2a\u7a7a\u51fa\u4e16\uff0c\u8e0f\u4e0a\u4e86\u4e00\u6761\u80cc\u8d1f\u547d\u8fd0\u3001\u7231\u6068\u4ea4\u7ec7\u7684\u6551\u4e16\u4e4b\u8def\u3002||\u5c5e\u6027\u8bf4\u660e||\u7b49\u7ea7\uff1a\u89d2\u8272\u7b49\u7ea7||\u7ecf\u9a8c\uff1a\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c||\u6c14\u8840\uff1a\u89d2\u8272\u751f\u547d\u503c||\u5185\u529b\uff1a\u89d2\u8272\u6cd5\u529b\u503c\uff0c\u5f71\u54cd\u6cd5\u529b\u6280\u80fd||\u6012\u6c14\uff1a\u89d2\u8272\u6012\u6c14\u503c\uff0c\u5f71\u54cd\u6012\u6c14\u6280\u80fd||\u653b\u51fb\uff1a\u89d2\u8272\u653b\u51fb\u4f24\u5bb3\u503c||\u9632\u5fa1\uff1a\u89d2\u8272\u9632\u5fa1\u503c||\u72c2\u51fb\uff1a\u89d2\u8272\u7684\u66b4\u51fb\u6982\u7387||\u8eb2\u907f\uff1a\u89d2\u8272\u7684\u8eb2\u907f\u53d7\u5230\u4f24\u5bb3\u6982\u7387||\u901f\u5ea6\uff1a\u89d2\u8272\u5728\u6218\u6597\u4e2d\u79fb\u52a8\u901f\u5ea6||\u4fdd\u62a4\uff1a\u4fdd\u62a4\u5973\u6027\u4e3b\u89d2\u4e0d\u53d7\u4f24\u5bb3\uff0c\u53ea\u9650\u7537\u4e3b\u89d2\u4f7f\u7528||\u597d\u611f\uff1a\u5973\u6027\u89d2\u8272\u4eec\u5bf9\u7537\u4e3b\u89d2\u7684\u597d\u611f\u5ea6||\u7384\u6676\u953b\u9020||\u653b\u7384\u6676\uff1a\u63d0\u5347\u6b66\u5668\u7b49\u7ea7||\u9632\u7384\u6676\uff1a\u63d0\u5347\u9632\u5177\u7b49\u7ea7||\u9632\u7384\u6676\uff1a\u63d0\u5347\u6b66\u5668\u6216\u9632\u5177\u7b49\u7ea7\uff0c\u6bcf\u4e2a\u63d0\u534750%\u7684\u673a\u7387||\u7384\u6676\u6570\u91cf\u51b3\u5b9a\u7269\u54c1\u7684\u5347\u7ea7\u6210\u529f\u6982\u7387||\u91ce\u5916\u64cd\u4f5c\u8bf4\u660e||\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u89d2\u8272\u5411\u4e0a\u79fb\u52a8||\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u89d2\u8272\u5411\u4e0b\u79fb\u52a8||\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6/\u89d2\u8272\u5411\u5de6\u79fb\u52a8||\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3/\u89d2\u8272\u5411\u53f3\u79fb\u52a8||\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a/\u5bf9\u8bdd/\u5f00\u542f\u5b9d\u7bb1||\u5de6\u8f6f\u952e\uff1a\u5f39\u51fa\u7cfb\u7edf\u754c\u9762/\u786e\u5b9a||\u53f3\u8f6f\u952e\uff1a\u5f39\u51fa\u83dc\u5355\u754c\u9762/\u53d6\u6d88/\u8fd4\u56de||7\u952e\uff1a\u5f00\u5173\u5927\u5730\u56fe||0\u952e\uff1a\u5f00\u5173\u5c0f\u5730\u56fe||9\u952e\uff1a\u4e7e\u5764\u5927\u632a\u79fb\u98de\u76d8||\u6218\u6597\u64cd\u4f5c\u8bf4\u660e||\u65b9\u5411\u952e\u4e0a\uff08\u62162\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a/\u5411\u4e0a\u9009\u62e9\u89d2\u8272||\u65b9\u5411\u952e\u4e0b\uff08\u62168\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b/\u5411\u4e0a\u9009\u62e9\u89d2\u8272||\u65b9\u5411\u952e\u5de6\uff08\u62164\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6||\u65b9\u5411\u952e\u53f3\uff08\u62166\u952e\uff09\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3||\u65b9\u5411\u952e\u4e2d\uff08\u62165\u952e\uff09\uff1a\u786e\u5b9a||\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a||\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/\u8fd4\u56de|";

	static {
		// Static setup of the shared menu state: the menu starts on the tab bar with the first tab
		// selected, and the grid at the four-row minimum that setList also enforces.
		String[] mainMenuNames = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
				"\u6e38\u620f\u5173\u4e8e", "\u97f3\u4e50\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f",
				"\u5382\u5546\u4e13\u533a", "\u641c\u72d0\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
				"\u66f4\u591a\u7cbe\u5f69", "QQ\u6e38\u620f\u4e2d\u5fc3" };
		String[] subMenuNames = { "\u88c5\u5907", "\u94f8\u5251", "\u6280\u80fd", "\u6307\u5f15", "\u5730\u56fe" };
		menuState = 0;
		animateTabs = false;
		tabNames = new String[] { "\u5c5e\u6027", "\u7269\u54c1", "\u88c5\u5907", "\u5f3a\u5316", "\u529f\u6cd5",
				"\u6210\u5c31", "\u4efb\u52a1", "\u961f\u4f0d" };
		tabIndex = 0;
		diceValue = 0;
		gridRows = 4;
		active = true;
		gridPage = 0;
		price = 0;
		String[] battleLabels = { "\u51fa\u6218", "\u94f8\u5251" };
		int[] keyOrder = { 128, 1, 16, 8, 256, 4, 64, 2, 32 };
		battleActions = new int[] { 0, 3, 4, 5, 6, 7, 8, -1, -1 };
		int[] altActions = { 0, 3, 4, 5, 6, 7, 9, -1, -1 };
		int[] extActions = { 0, 3, 4, 5, 6, 7, 8, 17, 18 };
		int[] extAltActions = { 0, 3, 4, 5, 6, 7, 9, 17, 18 };
		boolean[] actionEnabled = { true, true, true, true, true, true, true, false, false };
		windowStart = 0;
		windowEnd = 0;
		windowSize = 0;
		windowIndex = 0;
		scrollX = 0;
	}

	// ////////////////////////////////////
	// 游戏主菜单
	public static int runMainMenu() {
		// Plays the title slide-ins, then runs the main menu until an entry ends it, and returns
		// the position of the selected entry in the platform's menu list. Left and right (key bits
		// 8 and 4) step through the list and stop at its ends instead of wrapping.
		boolean loop = true;
		int currentAction = 0;
		// XTools.mute is true when music is on (askMusic and toggleMusic set it that way), so
		// title track 0 only starts in that case.
		if (XTools.mute) {
			XTools.playSound(0, true);
		}
		Ui.openMenu();
		// Maps menu positions to command codes. Codes 0 to 5 are handled below; any other code
		// goes to the platform's isLocked.
		int[] actions = Game.getPlatform().getMenuIndexes();
		// Five layers: index 0 is drawn at the origin as the backdrop, 1 and 2 at the left and
		// right edges, and 3 and 4 centered. The slide-in methods expect this order.
		String[] titleFiles = new String[] { "di.png", "nan.png", "nv.png", "zhuti.png", "futi.png" };
		Image2[] titles = new Image2[5];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = Image2.load("/" + titleFiles[i]);
		}
		// The arrow actor's action follows the command code of the selected entry.
		Actor arrow = new Actor(new Animation("/jiantou", 0, true));
		arrow.setAction(0);
		// Both slide-ins block until they finish, so the menu loop starts only after the title has
		// settled.
		slideInSides(titles);
		slideInBottom(titles);
		int sidesY, mainTitleY;
		// Resting y positions for four width cases: up to 176, exactly 320, exactly 360, and all
		// others. The side y values are the same ones slideInSides uses.
		if (Input.screenWidth() <= 176) {
			sidesY = 181;
			mainTitleY = 165;
		} else if (Input.screenWidth() == 320) {
			sidesY = 214;
			mainTitleY = 191;
		} else if (Input.screenWidth() == 360) {
			sidesY = 328;
			mainTitleY = 245;
		} else {
			sidesY = 291;
			mainTitleY = 215;
		}
		Graphics2 titleG = Game.getGraphics();
		// Paints the settled layout once before the loop; from then on Ui.drawTitle redraws the
		// screen each frame.
		titleG.drawImage(titles[0], 0, 0, 0);
		titleG.drawImage(titles[1], 0, sidesY, 36);
		titleG.drawImage(titles[2], Input.screenWidth(), sidesY, 40);
		titleG.drawImage(titles[3], Input.screenWidth() / 2, mainTitleY, 40);
		titleG.drawImage(titles[4], Input.screenWidth() / 2, Input.screenHeight() - 150, 20);
		boolean exitMenu = false;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawTitle(g, titles, arrow);
			if (Input.confirmPressed()) {
				// The switch is on the command code, not on the position, so the platform decides
				// which commands appear and in what order.
				switch (actions[currentAction]) {
				case 0:
					// 进入游戏
					Game.startNewGame();
					loop = false;
					exitMenu = true;
					break;
				case 1:
					Ui.drawPageIndicator(g);
					// The menu closes only when continueGame returns true; otherwise it stays open
					// for another choice.
					if (Game.continueGame()) {
						loop = false;
					}
					break;
				case 2:
					showScrollText("\u6e38\u620f\u5e2e\u52a9", HELP_TEXT);
					break;
				case 3:
					showScrollText("\u6e38\u620f\u5173\u4e8e", Game.getPlatform().getAppInfo());
					break;
				case 4:
					toggleMusic();
					break;
				case 5:
					// Quitting happens only when the platform reports isResizable; otherwise this
					// entry does nothing.
					if (Game.getPlatform().isResizable()) {
						Game.stop();
						loop = false;
					}
					break;
				default:
					// The menu stays open while isLocked returns true for the code, so an unlocked
					// entry closes it and its position is returned.
					loop = !Game.getPlatform().isLocked(actions[currentAction]);
					break;
				}
			} else if (Input.pressed(8)) {
				currentAction--;
				// Clamping keeps the cursor on the first or last entry instead of wrapping.
				currentAction = XTools.clamp(currentAction, 0, actions.length - 1);
				arrow.setAction(actions[currentAction]);
			} else if (Input.pressed(4)) {
				currentAction++;
				currentAction = XTools.clamp(currentAction, 0, actions.length - 1);
				arrow.setAction(actions[currentAction]);
			}
			Game.waitFrame();
		}

		// 进入游戏前的淡出
		boolean exitLoop = true;
		// Runs only after a new game. Each frame redraws the title, and the fade ends when
		// transition returns true.
		while (exitLoop && exitMenu) {
			Graphics2 fadeG = Game.getGraphics();
			Ui.drawTitle(fadeG, titles, arrow);
			if (fadeG.transition(true, 0)) {
				exitLoop = false;
			}
			Game.waitFrame();
		}
		Ui.closeMenu();
		// The return value is the position in actions, not the command code stored there.
		return currentAction;
	}

	/**
	 * Each frame the slide distance grows by step * 10, giving 0, 10, 30 and then 60, so the
	 * motion speeds up. It stops after the frame that reaches distance.
	 */
	private static void slideInSides(Image2[] imgs) {
		boolean loop = true;
		short offset = 0;
		short step = 0;
		int sidesY, distance;
		// Widths up to 176 slide only 50 pixels, with the pair at y 181. Widths 320 and 360 have
		// their own y, all other widths use 291, and all of them slide 100 pixels.
		if (Input.screenWidth() <= 176) {
			sidesY = 181;
			distance = 50;
		} else if (Input.screenWidth() == 320) {
			sidesY = 214;
			distance = 100;
		} else if (Input.screenWidth() == 360) {
			sidesY = 328;
			distance = 100;
		} else {
			sidesY = 291;
			distance = 100;
		}

		while (loop) {
			Graphics2 g = Game.getGraphics();
			g.drawImage(imgs[0], 0, 0, 0);
			// Anchor 36 matches MIDP's BOTTOM|LEFT bits. The left image starts fully off-screen at
			// x = -width, the right one starts at the right edge, and both move inward by offset.
			g.drawImage(imgs[1], -imgs[1].getWidth() + offset, sidesY, 36); // 左
			g.drawImage(imgs[2], Input.screenWidth() - offset, sidesY, 36); // 右
			// With distance 100 the offsets run 0, 10, 30, 60, 100 and the loop ends on the next
			// frame. With distance 50 it stops at 60, ten pixels past the target.
			if (offset < distance) {
				offset += step * 10;
			} else {
				loop = false;
			}
			step++;
			Game.waitFrame();
		}
	}

	/**
	 * Slides the main title down from y 30 and the bottom title up from the screen's lower edge,
	 * while the backdrop and side images stay at their resting places.
	 */
	private static void slideInBottom(Image2[] imgs) {
		boolean loop = true;
		short rise = 0;
		short step = 0;
		int sidesY, maxRise;
		// Rise limits per width: 90 up to 176, 150 at 320, and 180 at 360 and all other widths.
		if (Input.screenWidth() <= 176) {
			sidesY = 181;
			maxRise = 90;
		} else if (Input.screenWidth() == 320) {
			sidesY = 214;
			maxRise = 150;
		} else if (Input.screenWidth() == 360) {
			sidesY = 328;
			maxRise = 180;
		} else {
			sidesY = 291;
			maxRise = 180;
		}

		while (loop) {
			Graphics2 g = Game.getGraphics();
			g.drawImage(imgs[0], 0, 0, 0);
			g.drawImage(imgs[1], 0, sidesY, 36);
			g.drawImage(imgs[2], Input.screenWidth(), sidesY, 40);
			// Anchor 40 matches MIDP's BOTTOM|RIGHT and 20 matches TOP|LEFT. The main title's
			// bottom moves down with rise while the lower image's top moves up by the same amount.
			g.drawImage(imgs[3], Input.screenWidth() / 2, rise + 30, 40);
			g.drawImage(imgs[4], Input.screenWidth() / 2, Input.screenHeight() - rise, 20);
			// The bottom image rises by step * 5 a frame until rise reaches maxRise.
			if (rise < maxRise) {
				// rise takes 0, 5, 15, 30, 50, 75, 105, 140, 180. A limit of 180 is reached
				// exactly, a limit of 90 ends at 105, and a limit of 150 ends at 180.
				rise += step * 5;
			} else {
				loop = false;
			}
			step++;
			Game.waitFrame();
		}
	}

	// ////////////////////////////////////
	// 游戏主菜单-帮助页面
	/**
	 * 绘制可滚动的文字页面，按键序列可切换为版本信息
	 * 
	 * @param title
	 * @param text
	 */
	private static void showScrollText(String title, String text) {
		// The text area lies between a 25-pixel header and a 30-pixel bottom margin. Lines wrap at
		// the screen width minus 26, which leaves the 13-pixel left margin used when drawing.
		int titleW = Input.screenWidth();
		int textW = Input.screenWidth();
		int textH = Input.screenHeight() - 25 - 30;
		String[] lines = XTools.wrapText(text, '|', Input.screenWidth() - 26);
		// buildInfo is a second text block. It is wrapped the same way and replaces the shown text
		// once the key sequence below is entered.
		String buildInfo = "\u9879\u76ee\u53f7\uff1aR3|\u7248\u672c\uff1a1.0.0|\u673a\u578b\uff1aNokia/N73|\u6e20\u9053\uff1achnl|\u4ed8\u8d39\uff1amsgcost|\u65f6\u95f4\uff1a2010.12.15 16:10:16|ProGuard\uff1atrue|KZip\uff1afalse|SendMsg\uff1atrue|Debug\uff1afalse|SVN\u7248\u672c\uff1a423|SVN-URL\uff1ahttps://svn.example/svn/R2/trunk/R2|SVN-Date\uff1a10-12-14 \u4e0b\u53485:03|PngEnc\uff1afalse|Title\uff1atrue|Lib\uff1aproject_libraries/none.jar|Lang\uff1aCN|JavaConf\uff1aCLDC/1.1|Input\uff1a240x320|ResPath\uff1a240|Icon\uff1a52x52|phoneId\uff1a15";
		String[] buildLines = XTools.wrapText(buildInfo, '|', Input.screenWidth() - 26);
		// Row pitch is the font's line height plus 12 pixels of spacing.
		int lineH = XFont.getInstance().getLineHeight() + 12;
		// y is the top of the first line; 25 is both the header bottom and the upper scroll limit.
		int y = 25;
		boolean loop = true;
		// 上上下下左右左右
		int[] cheat = new int[] { 1, 1, 2, 2, 8, 4, 8, 4 };
		int cheatPos = 0;
		int timeout = 0;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			// Holding up moves the text down 10 pixels per frame until its first line is back at y
			// 25.
			if (Input.held(1)) {
				if (y + 10 < 25) {
					y += 10;
				} else {
					y = 25;
				}
			} else if (Input.held(2) && lines.length > 5) {
				int minY = -lineH * lines.length + 25 + lineH * 5;
				if (y - 10 > minY) {
					y -= 10;
				} else {
					y = minY;
				}
			}

			// Back ends the page, but this frame's drawing still finishes first.
			if (Input.backPressed()) {
				loop = false;
			}
			// cheat holds the key bits of the expected sequence. Each matching press advances
			// cheatPos and restarts the timeout.
			if (Input.pressed(cheat[cheatPos])) {
				cheatPos++;
				timeout = 0;
				// After the last key the page switches to buildLines and jumps back to the top.
				// The counter restarts, so entering the sequence again changes nothing further.
				if (cheatPos > cheat.length - 1) {
					cheatPos = 0;
					y = 25;
					lines = buildLines;
				}
			} else if (timeout++ > 10) {
				// A wrong key does not reset the sequence by itself. The timeout does: its check
				// first passes at 11, on the twelfth frame without the expected key.
				cheatPos = 0;
				timeout = 0;
			}

			Ui.fillBackground(g, 0, 0, Input.screenWidth(), Input.screenHeight());
			g.setColor(Ui.colors[0]);
			g.drawHeader(title, 0, 0, titleW, 25);
			g.setColor(Ui.colors[0]);
			// Clipping to the text area keeps scrolled lines off the header; the saved clip is
			// restored after the loop.
			int[] clip = g.clip(0, 25, textW, textH);
			for (int idx = 0; idx < lines.length; idx++) {
				int lineY;
				// Lines whose top is at or above 0, or below the screen, are skipped; the clip
				// trims lines that are partly inside.
				if ((lineY = y + idx * lineH) > 0 && lineY < Input.screenHeight()) {
					g.drawString(lines[idx], 13, lineY, 20);
				}
			}
			g.restoreClip(clip);
			g.setColor(Ui.colors[0]);
			g.setSoftKeys(null, "\u8fd4\u56de");
			Game.waitFrame();
		}
	}

	// ////////////////////////////////////
	// 确认框
	public static boolean confirm(String prompt) {
		// Blocks until the player answers. Returns true for the confirm key or choice 1, and false
		// for back or choice 0. The prompt wraps at '|' to 155 pixels.
		String[] text = XTools.wrapText(prompt, '|', 155);
		boolean done = false;
		boolean result = false;
		while (!done) {
			Graphics2 g = Game.getGraphics();
			// drawConfirm also returns a choice. Going by the branches below, 1 acts as confirm, 0
			// as cancel, and any other value keeps the box open.
			int choice = Ui.drawConfirm(g, text, 165, 5);
			if (!Input.confirmPressed() && choice != 1) {
				if (Input.backPressed() || choice == 0) {
					// 处理 取消
					result = false;
					done = true;
				}
			} else {
				// 处理 确定
				result = true;
				done = true;
			}
			Game.waitFrame();
		}
		return result;
	}

	/**
	 * Returns the index chosen when confirm is pressed. Up and down wrap over indices
	 * 0..ops.length - 2, so with four strings the cursor cycles 0, 1, 2 and index 3 is never
	 * returned.
	 */
	public static int selectFromList(String[] ops) {
		boolean done = false;
		int currentOp = 0;
		while (!done) {
			Graphics2 g = Game.getGraphics();
			Ui.drawChoice(g, ops, 165, 5, currentOp);
			if (Input.confirmPressed()) { // 处理 确定
				done = true;
			} else if (Input.pressed(1)) {
				currentOp = --currentOp < 0 ? ops.length - 2 : currentOp;
			} else if (Input.pressed(2)) {
				currentOp++;
				currentOp = currentOp > ops.length - 2 ? 0 : currentOp;
			}
			Game.waitFrame();
		}
		return currentOp;
	}

	/**
	 * Works like selectFromList, but option i needs Settings.vars[i + 3] to be at least min[i].
	 * Otherwise a notice names party member i + 1 and the box stays open.
	 */
	public static int selectAffection(short[] min, String[] ops) {
		boolean done = false;
		Mate[] mates = Game.getParty();
		int currentOp = 0;
		while (!done) {
			Graphics2 g = Game.getGraphics();
			Ui.drawChoice(g, ops, 165, 5, currentOp);
			if (Input.confirmPressed()) { // 处理 确定
				if (Settings.vars[currentOp + 3] >= min[currentOp]) {
					done = true;
				} else {
					showNotice(mates[currentOp + 1].name + "\u7684\u597d\u611f\u503c\u4e0d\u8db3"
							+ min[currentOp] + "\u4e0d\u80fd\u9009\u62e9");
				}
			} else if (Input.pressed(1)) {
				currentOp = --currentOp < 0 ? ops.length - 2 : currentOp;
			} else if (Input.pressed(2)) {
				currentOp++;
				currentOp = currentOp > ops.length - 2 ? 0 : currentOp;
			}
			Game.waitFrame();
		}
		return currentOp;
	}

	// ////////////////////////////////////
	// 对话框，每页5行
	public static void showDialog(Image2 icon, String title, String body, Scene layer, BattleScreen battle) {
		// The body is split at 120 pixels and shown five lines per page, 21 pixels apart.
		String[] bodyLines = XTools.splitText(body, 120);
		int headerH = 30;
		int dialogW = 150;
		if (icon == null && title == null) {
			// With neither an icon nor a title, the header shrinks to 15 pixels.
			headerH = 15;
		}
		int dialogH;
		// Height is the text rows plus 15 plus the header; three lines with a title give 3 * 21 -
		// 1 + 15 + 30 = 107. Longer bodies keep the five-line height of 119 plus the header.
		if (bodyLines.length <= 5) {
			dialogH = bodyLines.length * 21 - 1 + 15 + headerH;
		} else {
			dialogH = headerH + 119;
		}
		// Subtraction binds tighter than the shift, so this is (width - 150) / 2, which centers
		// the box.
		int dialogX = Input.screenWidth() - dialogW >> 1;
		int dialogY = Input.screenHeight() - dialogH >> 1;
		int textY = dialogY + headerH;
		int textX = dialogX + 15;
		int firstLine = 0;
		String[] page = new String[5];
		// The first page holds the first five lines, and the draw loop skips null entries in page.
		XTools.copyStrings(bodyLines, 0, page, 0, page.length, null);
		boolean loop = true;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			// In battle the scene is redrawn under the box each frame, so it stays visible behind
			// the text.
			if (battle != null) {
				battle.drawScene(g);
			}
			// dialog box
			Ui.drawDialogBox(g, dialogX, dialogY, dialogW, dialogH);
			if (icon != null) {
				g.drawImageInBox(icon, dialogX, dialogY + 4, dialogW, headerH - 4);
			} else if (title != null) {
				g.drawStringInBox(title, dialogX, dialogY + 4, dialogW, headerH - 4, Ui.colors[0]);
			}
			// text
			for (int i = 0; i < page.length; i++) {
				if (page[i] != null) {
					g.drawStringInBox(page[i], textX, textY + i * 21, 120, 20, Ui.colors[0]);
				}
			}
			if (Input.confirmPressed() || Input.backPressed() || Input.skipPressed()) {
				// Confirm, back or skip turns the page, and the box closes when the current page
				// reaches the end. For example, 12 lines show pages at 0, 5 and 10, and the press
				// on page 10 closes the box because 10 >= 7.
				if (firstLine >= bodyLines.length - 5) {
					loop = false;
				} else {
					firstLine += 5;
					XTools.copyStrings(bodyLines, firstLine, page, 0, page.length, null);
				}
			}
			Game.waitFrame();
		}
	}

	/**
	 * Shows a dialog with no battle or scene behind it.
	 */
	public static void showDialogSimple(Image2 icon, String title, String body) {
		showDialog(icon, null, body, null, null);
	}

	private static void showMessage(String msg, boolean wide, BattleScreen battle) {
		// Lines are split to the message width less 38 pixels, where the width is the screen width
		// when wide is set and 176 otherwise.
		String[] lines = XTools.splitText(msg, (wide ? Input.screenWidth() : 176) - 10 - 28);
		for (int i = 0; i < lines.length; i++) {
			// Each line stays up to 20 frames; confirm or skip moves to the next one early.
			short delayTime = 20;
			boolean loop = true;
			while (loop) {
				Graphics2 g = Game.getGraphics();
				if (delayTime > 0 && !Input.confirmPressed() && !Input.skipPressed()) {
					Ui.drawMessage(g, lines[i], Ui.colors[0], wide);
					delayTime--;
				} else {
					loop = false;
				}
				Game.waitFrame();
			}
		}
	}

	public static void showNotice(String note) {
		showMessage(note, true, null);
	}

	public static void showMessageFlag(String note, boolean wide) {
		showMessage(note, wide, null);
	}

	/**
	 * 存档/读档界面
	 * 
	 * @param save
	 *            true 为存档，false 为读档
	 */
	public static boolean saveGame(boolean save) {
		// Shows three slots and saves into or loads from one of them. Returns written: true after
		// a load or after a confirmed save, false when the player leaves without one. After any
		// exception it reports through XTools.showError and returns false.
		try {
			// One flag per slot, true meaning empty as used here: saving over a false slot asks
			// first, and loading needs a false slot.
			boolean[] emptySlots = Game.getRecordFlags();
			// slots[i][0] holds the save-time text and slots[i][1] the location name shown for
			// slot i.
			String[][] slots = Game.loadRankings();
			int currentSlot = 0;
			boolean loop = true;
			boolean written = false;
			while (loop) {
				Graphics2 g = Game.getGraphics();
				if (Input.confirmPressed()) {
					if (save) {
						// Overwriting an occupied slot asks for confirmation; declining leaves
						// written false.
						if (!emptySlots[currentSlot]) {
							if (confirm("\u662f\u5426\u8986\u76d6\u539f\u6765\u5b58\u6863\uff1f")) {
								showMessage("\u6b63\u5728\u4fdd\u5b58..", true, null);
								// Record numbers are 1-based while currentSlot is 0-based.
								Game.saveRecord(currentSlot + 1);
								written = true;
							} else {
								written = false;
							}
						} else {
							showMessage("\u6b63\u5728\u4fdd\u5b58..", true, null);
							Game.saveRecord(currentSlot + 1);
							written = true;
						}
					} else if (!emptySlots[currentSlot]) {
						// A load ends the screen at once so the loaded game can take over.
						Game.loadRecord(currentSlot + 1);
						written = true;
						loop = false;
					}
					// After a save, the slot is marked used and its label rebuilt as
					// year.month.day hour:minute with leading zeros; hour 8 and minute 5 give
					// 08:05.
					if (written && save) {
						emptySlots[currentSlot] = false;
						Date now = new Date();
						StringBuffer time = new StringBuffer();
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(now);
						time.append(calendar.get(Calendar.YEAR));
						time.append(".");
						// Calendar.MONTH counts from 0, hence the + 1 before padding and printing.
						if (calendar.get(Calendar.MONTH) + 1 <= 9) {
							time.append("0");
						}
						time.append(calendar.get(Calendar.MONTH) + 1);
						time.append(".");
						if (calendar.get(Calendar.DAY_OF_MONTH) <= 9) {
							time.append("0");
						}
						time.append(calendar.get(Calendar.DAY_OF_MONTH));
						time.append(" ");
						if (calendar.get(Calendar.HOUR_OF_DAY) <= 9) {
							time.append("0");
						}
						time.append(calendar.get(Calendar.HOUR_OF_DAY));
						time.append(":");
						if (calendar.get(Calendar.MINUTE) <= 9) {
							time.append("0");
						}
						time.append(calendar.get(Calendar.MINUTE));
						slots[currentSlot][0] = time.toString();
						// The location label is looked up by the current scene's index.
						slots[currentSlot][1] = Constants.locationNames[Game.getScene().getIndex()];
						// The labels are stored with saveRankings, and the slots are redrawn
						// before the notice so it appears over the updated list.
						Game.saveRankings(slots);
						Ui.drawSaveSlots(g, currentSlot, slots);
						showNotice("\u8bb0\u5f55\u4fdd\u5b58\u5b8c\u6210");
					}
				} else if (Input.backPressed()) {
					loop = false;
				} else if (Input.pressed(3)) {
					// Bits 1 and 2 make 3, so this branch handles up or down. moveIndex keeps the
					// slot within 0..2 without wrapping.
					currentSlot = moveIndex(currentSlot, 3, true);
				}
				Ui.drawBackground(g);
				Ui.drawSaveSlots(g, currentSlot, slots);
				Game.waitFrame();
			}
			return written;
		} catch (Exception e) {
			XTools.showError("Page.showMultiRecord(boolean) throw exption", e);
		}
		return false;
	}

	/**
	 * Talk window over the current scene. showTextWindowAnim lets the caller pass animOpen false,
	 * which clears the screen to colour 0 instead of drawing the scene.
	 */
	public static void showTextWindow(String speakerName, String text, Scene layer, short actionId) {
		showTextWindowFull(speakerName, text, layer, null, false, actionId, false, true);
	}

	public static void showTextWindowAnim(String speakerName, String text, Scene layer, short actionId, boolean anim) {
		showTextWindowFull(speakerName, text, layer, null, false, actionId, false, anim);
	}

	// 人物对话框，每次显示两行，逐字展开
	private static void showTextWindowFull(String speakerName, String text, Scene layer, BattleScreen battle,
			boolean startBattle, int actionId, boolean showTitle, boolean animOpen) {
		// Shows text two lines at a time with a reveal. revealed[i] is how many pixels of line i
		// are shown; it grows by 15 per frame, first line first.
		boolean loop = true;
		int firstLine = 0;
		int color = Ui.colors[0];
		Actor speaker = null;
		Image2 speakerImage = null;
		// The speaker name doubles as a resource key in the current scene. An Actor is animated
		// with actionId, an Image2 is drawn at the lower left, and anything else leaves only the
		// text.
		if (Game.getScene() != null) {
			Object found;
			if ((found = Game.getScene().loadResource(speakerName)) instanceof Actor) {
				speaker = (Actor) found;
			} else if (found instanceof Image2) {
				speakerImage = (Image2) found;
			}
		}
		if (speaker != null) {
			// The actor stands 60 pixels above the bottom, moved to x 70 on 176-wide screens.
			speaker.posY = Input.screenHeight() - 60;
			speaker.posX = 0;
			if (Input.screenWidth() == 176) {
				speaker.posX = 70;
			}
			speaker.setAction(actionId, true);
		}

		// 18 pixels on each side, the same inset passed to drawTalk.
		int contentW = Input.screenWidth() - 36; // 左右间隙
		String[] lines = TextUtil.wrapText(text, contentW);
		int[] revealed = new int[2];
		String[] lineBuf = new String[2];
		int[] lineWidths = new int[2];
		// Missing lines become empty strings of width 0, so on a one-line page the second line
		// counts as already shown.
		for (int i = 0; i < 2; i++) {
			if (i >= lines.length) {
				lineBuf[i] = "";
			} else {
				lineBuf[i] = lines[i];
			}
			lineWidths[i] = TextUtil.getTextWidth(lineBuf[i]);
		}

		// Each of the first seven battleActions entries is marked usable only if the lead mate has
		// that skill; the last two are marked usable regardless.
		boolean[] usableActions = new boolean[battleActions.length];
		for (int i = 0; i < usableActions.length; i++) {
			if (!Game.getMate(0).hasSkill(battleActions[i]) && i < usableActions.length - 2) {
				usableActions[i] = false;
			} else {
				usableActions[i] = true;
			}
		}

		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (animOpen) {
				// The scene layer gets a camera update and is drawn behind the window when
				// animOpen is set and a layer was passed.
				if (layer != null) {
					layer.updateCamera(false);
					layer.draw(g);
				}
			} else {
				g.fillRect(0, 0, Input.screenWidth(), Input.screenHeight(), 0);
			}
			if (speaker != null) {
				speaker.draw(g, 0, 0);
			}
			if (speakerImage != null) {
				g.drawImage(speakerImage, 0, Input.screenHeight() - 60, 40);
			}

			Ui.drawTalk(g, speakerName, lineBuf, color, 18, revealed);
			// A page advances only once both lines are revealed to their own widths and confirm or
			// skip is pressed.
			if (revealed[0] >= lineWidths[0] && revealed[1] >= lineWidths[1] && (Input.confirmPressed() || Input.skipPressed())) {
				firstLine += 2;
				XTools.fill(revealed, 0);
				// revealed is cleared before the next two lines are loaded, so their reveal starts
				// from zero.
				if (firstLine >= lines.length) {
					loop = false;
				} else {
					// 填充下两行
					for (int i = 0; i < 2; i++) {
						if (i + firstLine >= lines.length) {
							lineBuf[i] = "";
						} else {
							lineBuf[i] = lines[i + firstLine];
						}
						lineWidths[i] = TextUtil.getTextWidth(lineBuf[i]);
					}
				}
				// After the first page the text colour switches from Ui.colors[0] to
				// TextUtil.defaultColor.
				color = TextUtil.defaultColor;
			} else if (revealed[0] >= contentW && revealed[1] >= contentW || !Input.confirmPressed()
					&& !Input.skipPressed()) {
				// Without a key the reveal continues toward contentW rather than the line width.
				// With contentW 204, each line takes 14 frames (15 * 14 = 210).
				if (revealed[0] < contentW) {
					revealed[0] += 15;
				} else if (revealed[1] < contentW) {
					revealed[1] += 15;
				} else if (Input.confirmPressed() || Input.skipPressed()) {
					firstLine += 2;
					XTools.fill(revealed, 0);
					if (firstLine >= lines.length) {
						loop = false;
					} else {
						// 填充下两行
						for (int i = 0; i < 2; i++) {
							if (i + firstLine >= lines.length) {
								lineBuf[i] = "";
							} else {
								lineBuf[i] = lines[i + firstLine];
							}
							lineWidths[i] = TextUtil.getTextWidth(lineBuf[i]);
						}
					}
					color = TextUtil.defaultColor;
				}
			} else {
				// 按键时直接显示整行
				revealed[0] = contentW;
				revealed[1] = contentW;
			}
			Game.waitFrame();
		}
	}

	// ////////////////////////////////////
	// 游戏内系统菜单
	public static void runSystemMenu() {
		// In-game system menu; moveIndex keeps cur within the length of textMenu.
		Ui.openMenu();
		Game.getPlatform();
		String[] textMenu = new String[5];
		int cur = 0;
		boolean loop = true;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawMenuList(g, cur, textMenu.length, 0);
			Ui.drawSoftKeys(g);
			if (Input.pressed(3)) {
				cur = moveIndex(cur, textMenu.length, true);
			} else if (Input.confirmPressed()) {
				switch (cur) {
				case 0: {
					// Level 0 cannot be saved, so only a message is shown there.
					if (Game.getLevel() != 0) {
						saveGame(true);
						break;
					}
					showMessage("\u8be5\u5f20\u5730\u56fe\u4e0d\u80fd\u5b58\u6863", true, null);
					break;
				}
				case 1:
					// The system menu closes only after a successful load.
					if (saveGame(false)) {
						loop = false;
					}
					break;
				case 2:
					showScrollText("\u6e38\u620f\u5e2e\u52a9", HELP_TEXT);
					break;
				case 3:
					toggleMusic();
					break;
				case 4:
					// Leaving the game asks first, then calls Game.reset and closes the menu.
					if (confirm("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f")) {
						Game.reset();
						loop = false;
					}
					break;
				case 5: {
					// The shop and the entries after it require Settings.vars[0] to be at least 4.
					if (Settings.vars[0] < 4) {
						showMessage("\u529f\u80fd\u5c1a\u672a\u5f00\u542f", true, null);
						break;
					}
					// 商城
					String[] shopMenu = new String[7];
					// Shop list of seven entries. Each confirm sends a fixed request code to the
					// platform (7, 8, 9, 10, 11, 14, 5 by position), but only while the platform
					// reports isEnabled.
					int shopCur = 0;
					boolean inShop = true;
					while (inShop) {
						Graphics2 g2 = Game.getGraphics();
						Ui.drawBackground(g2);
						Ui.drawMenuFrame(g2);
						Ui.drawMenuList(g2, shopCur, shopMenu.length, 8);
						Ui.drawSoftKeys(g2);
						if (Input.pressed(3)) {
							shopCur = moveIndex(shopCur, shopMenu.length, true);
						} else if (Input.confirmPressed()) {
							switch (shopCur) {
							case 0:
								if (Game.getPlatform().isEnabled()) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(7);
								}
								break;
							case 1:
								if (Game.getPlatform().isEnabled()) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(8);
								}
								break;
							case 2:
								if (Game.getPlatform().isEnabled()) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(9);
								}
								break;
							case 3:
								if (Game.getPlatform().isEnabled()) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(10);
								}
								break;
							case 4:
								if (Game.getPlatform().isEnabled()) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(11);
								}
								break;
							case 5:
								if (Game.getPlatform().isEnabled()) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(14);
								}
								break;
							case 6:
								if (Game.getPlatform().isEnabled()) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(5);
								}
								break;
							default:
								break;
							}
						} else if (Input.backPressed()) {
							inShop = false;
						}
						Game.waitFrame();
					}
					break;
				}
				case 6:
					if (Game.getPlatform().isEnabled()) {
						if (Settings.vars[0] < 4) {
							showMessage("\u529f\u80fd\u5c1a\u672a\u5f00\u542f", true, null);
							break;
						}
						SmsRewardGame platform = Game.getPlatform();
						Game.getPlatform();
						platform.sendSms(3);
					}
					break;
				case 7:
					if (Game.getPlatform().isEnabled()) {
						if (Settings.vars[0] < 4) {
							showMessage("\u529f\u80fd\u5c1a\u672a\u5f00\u542f", true, null);
							break;
						}
						SmsRewardGame platform = Game.getPlatform();
						Game.getPlatform();
						// Code 6 is not requested again once isUnlocked(6) reports it.
						if (platform.isUnlocked(6)) {
							showMessage("\u56db\u500d\u7ecf\u9a8c\u5df2\u8d2d\u4e70", true, null);
							break;
						}
						SmsRewardGame buyer = Game.getPlatform();
						Game.getPlatform();
						buyer.sendSms(6);
					}
					break;
				case 8:
					if (Game.getPlatform().isEnabled()) {
						if (Settings.vars[0] < 4) {
							showMessage("\u529f\u80fd\u5c1a\u672a\u5f00\u542f", true, null);
							break;
						}
						SmsRewardGame platform = Game.getPlatform();
						Game.getPlatform();
						// Once feature 4 is unlocked, this entry toggles Game.showAll instead of
						// sending request 4.
						if (platform.isUnlocked(4)) {
							// 神盘飞行开关
							if (Game.showAll) {
								Game.showAll = false;
								// Turning it off recomputes the scene path when the scene has
								// actor slots.
								if (Game.getScene().actorSlots != null) {
									Game.getScene().computePath();
								}
								showMessage("\u795e\u76d8\u98de\u884c\u5df2\u5173\u95ed", true, null);
								break;
							}
							Game.showAll = true;
							if (Game.getScene().actorSlots != null) {
								// Turning it on disables every actor slot except index 0. The
								// message shows only when the scene has actor slots.
								for (int k = 1; k < Game.getScene().actorSlots.length; k++) {
									Actor actor;
									if ((actor = Game.getScene().actorSlots[k]) != null) {
										actor.enable = false;
									}
								}
								showMessage("\u795e\u76d8\u98de\u884c\u5df2\u5f00\u542f", true, null);
							}
							break;
						}
						SmsRewardGame buyer = Game.getPlatform();
						Game.getPlatform();
						buyer.sendSms(4);
					}
					break;
				default:
					break;
				}
			} else if (Input.backPressed()) {
				loop = false;
			}
			Game.waitFrame();
		}
		Ui.closeMenu();
	}

	// ////////////////////////////////////
	// 游戏内部菜单：属性、物品、装备、强化、功法、成就、任务、队伍
	public static void runStateMachine() {
		// Runs the character menu. State 0 shows the tab bar, and confirm enters tab tabIndex + 1;
		// the tab screens store 0 in menuState when they exit, so the loop returns to the bar.
		// Back on the bar ends the whole menu.
		boolean running = true;
		Ui.openMenu();
		menuState = 0;
		animateTabs = true;
		while (running) {
			switch (menuState) {
			case 0: {
				boolean waiting = true;
				if (animateTabs) {
					// 标签逐个滑入
					tabIndex = 0;
					boolean sliding = true;
					byte shown = 0;
					int frame = 0;
					int tabCount = tabNames.length;
					// Widths up to 176, and 320, show only five tabs in the slide-in.
					if (Input.screenWidth() <= 176 || Input.screenWidth() == 320) {
						tabCount = 5;
					}
					while (sliding) {
						Graphics2 g = Game.getGraphics();
						Ui.drawBackground(g);
						// A new tab starts sliding every three frames. The loop ends once shown
						// passes tabCount, or at once on any key.
						if (frame == 3) {
							shown++;
							frame = 0;
							if (shown > tabCount) {
								sliding = false;
							}
						}
						for (int i = 0; i < tabCount; i++) {
							if (shown == i) {
								// The minus binds before the shift, so the sliding tab sits (3 -
								// frame) * 16 pixels right of its resting place: 48, 32, then 16.
								// It comes to rest when the next tab starts.
								g.drawImage(Ui.tabBackImage, Input.screenWidth() + (3 - frame << 4), i * 30 + 40, 24);
								g.drawCell(Ui.tabLabelImage, 1, 9, 0, i, false, false,
										Input.screenWidth() - 3 + (3 - frame << 4), i * 30 + 45, 24);
							} else {
								g.drawImage(Ui.tabBackImage, Input.screenWidth(), i * 30 + 40, 24);
								g.drawCell(Ui.tabLabelImage, 1, 9, 0, i, false, false, Input.screenWidth() - 3,
										i * 30 + 45, 24);
							}
							// Tabs after the sliding one are not drawn yet.
							if (shown <= i) {
								break;
							}
						}
						frame++;
						if (Input.anyKeyPressed()) {
							sliding = false;
						}
						Game.waitFrame();
					}
				}
				animateTabs = false;
				boolean stay;
				// Tab bar loop: back ends the menu; confirm stores the chosen state and leaves on
				// the next pass with stay true. Down and up move through tabNames with wrapping.
				while (true) {
					if (!waiting) {
						stay = true;
						break;
					}
					Graphics2 g = Game.getGraphics();
					if (Input.backPressed()) {
						stay = false;
						break;
					}
					if (Input.confirmPressed()) {
						waiting = false;
						menuState = tabIndex + 1;
					} else if (Input.pressed(2)) {
						tabIndex = ++tabIndex == tabNames.length ? 0 : tabIndex;
					} else if (Input.pressed(1)) {
						tabIndex = --tabIndex < 0 ? tabNames.length - 1 : tabIndex;
					}
					Ui.drawBackground(g);
					Ui.drawMainTabs(g, tabIndex);
					Game.waitFrame();
				}
				running = stay;
				break;
			}
			case 1: {
				// 属性
				boolean loop = true;
				// Attribute tab: left and right cycle the party members, and back or confirm
				// return to the bar.
				int currentMate = 0;
				Mate[] mates = Game.getParty();
				while (loop) {
					Graphics2 g = Game.getGraphics();
					if (!Input.backPressed() && !Input.confirmPressed()) {
						if (Input.pressed(8)) {
							currentMate = --currentMate < 0 ? mates.length - 1 : currentMate;
						} else if (Input.pressed(4)) {
							currentMate++;
							currentMate = currentMate == mates.length ? 0 : currentMate;
						}
					} else {
						loop = false;
						menuState = 0;
					}
					Ui.drawBackground(g);
					Ui.drawMenuFrame(g);
					Ui.drawPanel(g);
					Ui.drawPortraits(g, mates);
					// Portraits are 42 pixels apart starting at x 30, so the cursor follows the
					// selected member.
					Ui.setCursor(30 + currentMate * 42, 50);
					Ui.drawCursor(g);
					Ui.drawMateStatus(g, mates[currentMate]);
					Ui.drawSoftKeys(g);
					Ui.drawPageIndicator(g);
					Game.waitFrame();
				}
				running = true;
				break;
			}
			case 2: {
				// 物品
				boolean loop = true;
				// Item tab with four sub tabs. Left and right wrap over 0..3, and confirm opens
				// that sub tab's grid.
				int tab = 0;
				while (loop) {
					Graphics2 g = Game.getGraphics();
					if (Input.backPressed()) {
						loop = false;
						menuState = 0;
					} else if (Input.pressed(8)) {
						tab = --tab < 0 ? 3 : tab;
					} else if (Input.pressed(4)) {
						tab = ++tab == 4 ? 0 : tab;
					} else if (Input.confirmPressed()) {
						switch (tab) {
						case 0: {
							boolean browsing = true;
							int page = 0;
							// setList must run before fillPage so the page and the row count come
							// from the same list.
							setList(Mate.listMedicines());
							gridCursor = 0;
							fillPage(0);
							while (browsing) {
								Graphics2 gridG = Game.getGraphics();
								Ui.drawMenuFrame(gridG);
								if (Input.backPressed()) {
									browsing = false;
								} else if (Input.confirmPressed()) {
									// The cursor can rest on an empty cell past the end of the
									// list, so confirm checks the bound first.
									if (gridCursor < listItems.length && listItems[gridCursor] != null) {
										Item item = listItems[gridCursor];
										boolean choosing = true;
										boolean changed = false;
										int option = 0;
										String[] ops = { "\u4f7f\u7528", "\u51fa\u552e" };
										while (choosing) {
											Graphics2 popupG = Game.getGraphics();
											Ui.drawMenuFrame(popupG);
											drawItemPanel(popupG, 0);
											Ui.drawPopupMenu(popupG, null, ops, option, false);
											if (Input.confirmPressed()) {
												if (option == 0) {
													int mate;
													// selectCharacter returns the chosen member's attack
													// value, which Game.getMate takes as its index; -1
													// means cancelled.
													if ((mate = selectCharacter()) != -1) {
														Game.getMate(mate).useOrEquip(item);
														setList(Mate.listMedicines());
														gridPage = 0;
														fillPage(0);
														changed = false;
													}
												} else {
													short qty;
													// Selling uses price factor 4, so the unit price is
													// item.price / 4 in whole numbers. selectQuantity
													// leaves the total in price, which is paid only when
													// the medicine count was reduced.
													if ((qty = selectQuantity(item, 4)) != 0) {
														if (Mate.consumeMedicine(item.id, qty)) {
															Mate.addMoney(price);
															showMessageFlag("\u83b7\u5f97\u94f6\u4e24" + price, false);
															setList(Mate.listMedicines());
															fillPage(gridPage);
															changed = true;
														} else if (price != 0) {
															showMessageFlag("\u51fa\u552e\u5931\u8d25", false);
															changed = false;
														}
													}
												}
												choosing = false;
											} else if (Input.backPressed()) {
												changed = false;
												choosing = false;
											} else if (Input.pressed(3)) {
												option = moveIndex(option, ops.length, true);
											}
											Game.waitFrame();
										}
										// After a sale the grid is rebuilt from the first row,
										// since the sold entry may be gone.
										if (changed) {
											setList(Mate.listMedicines());
											page = 0;
											fillPage(0);
											gridCursor = 0;
										}
									}
								} else if (Input.pressed(3)) {
									// Vertical moves jump six cells, and page is the first visible
									// row. Moving up from that row scrolls back one row, and
									// moving down from the fourth visible row scrolls forward;
									// page 0 and cursor 20 (row 3) with down give page 1 and
									// cursor 26. Down stops at the last row of gridRows.
									if (Input.pressed(1)) {
										if (gridCursor >= 6) {
											if (page == gridCursor / 6) {
												page--;
												fillPage(page);
											}
											gridCursor -= 6;
										}
									} else if (gridCursor < (gridRows - 1) * 6) {
										if (page + 4 - 1 == gridCursor / 6) {
											page++;
											fillPage(page);
										}
										gridCursor += 6;
									}
								} else if (Input.pressed(12)) {
									// This is the left-or-right branch (bits 4 and 8 make 12). The
									// cursor stays inside its row and the clamp keeps it on the
									// grid.
									if (Input.pressed(8)) {
										if (gridCursor % 6 != 0) {
											gridCursor--;
										}
									} else if (gridCursor % 6 != 5) {
										gridCursor++;
									}
									gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
								}
								// drawItemPanel reads gridPage, so the local page is copied in
								// before drawing.
								gridPage = page;
								drawItemPanel(gridG, 0);
								Ui.drawSoftKeys(gridG);
								Game.waitFrame();
							}
							break;
						}
						case 1:
							runEquipmentBag();
							break;
						case 2:
							runKeyItemBag();
							break;
						case 3:
							runMaterialBag();
							break;
						default:
							break;
						}
					}
					Ui.drawBackground(g);
					Ui.drawMenuFrame(g);
					drawTabs(g, tab);
					Ui.setCursor(40 + tab * 40, 27);
					Ui.drawCursor(g);
					// The preview reloads the sub tab's list every frame and shows its first four
					// rows with no cursor cell.
					switch (tab) {
					case 0:
						setList(Mate.listMedicines());
						fillPage(0);
						Ui.drawItemGrid(g, pageItems, -1, 0, 3);
						break;
					case 1:
						setList(Mate.listItems());
						fillPage(0);
						Ui.drawItemGrid(g, pageItems, -1, 0, 3);
						break;
					case 2:
						setList(Mate.listScrolls());
						fillPage(0);
						Ui.drawItemGrid(g, pageItems, -1, 0, 3);
						break;
					case 3:
						setList(Mate.listStones());
						fillPage(0);
						Ui.drawItemGrid(g, pageItems, -1, 0, 3);
						break;
					default:
						break;
					}
					Ui.drawSoftKeys(g);
					Ui.drawPageIndicator(g);
					Game.waitFrame();
				}
				running = true;
				break;
			}
			case 3:
				// The remaining tabs run their own loops and return true, which keeps the menu
				// running. They set menuState to 0 themselves on back.
				running = runEquipSlots();
				break;
			case 4:
				running = runStrengthen();
				break;
			case 5:
				running = runSkillMenu();
				break;
			case 6:
				running = runTitleMenu();
				break;
			case 7:
				running = runQuestMenu();
				break;
			case 8:
				running = runTeamSetup();
				break;
			default:
				break;
			}
		}
		Ui.closeMenu();
	}

	// ////////////////////////////////////
	// 战斗中选择技能，返回技能编号，取消返回 -1
	public static int runSkillSelect(BattleScreen battle, Mate mate) {
		// Battle skill chooser over the mate's basic skills, shown in a five-row window. Returns
		// the chosen skill id after spending its cost through spendSkillCost, or -1 on back.
		int currentSkill = 0;
		Skill[] skills = mate.listBasicSkills();
		byte windowDisp;
		initWindow(windowDisp = (byte) (5 > skills.length ? skills.length : 5), skills.length);
		while (true) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed()) {
				return -1;
			}
			if (Input.pressed(1)) {
				// Wrapping from the first skill to the last moves the window to show the last
				// windowDisp entries. Other moves scroll it one row, and only when the cursor
				// leaves it.
				if (--currentSkill < 0) {
					currentSkill = skills.length - 1;
					windowStart = skills.length - windowDisp;
					windowEnd = skills.length - 1;
				} else {
					scrollWindow(currentSkill);
				}
				scrollWindow(currentSkill = currentSkill < 0 ? skills.length - 1 : currentSkill);
			} else if (Input.pressed(2)) {
				currentSkill++;
				if (currentSkill == skills.length) {
					currentSkill = 0;
					windowStart = 0;
					windowEnd = windowDisp - 1;
				} else {
					scrollWindow(currentSkill);
				}
			} else if (Input.confirmPressed()) {
				// Skills outside Constants.rageSkillIds have an energy cost compared with mp; the
				// rest need rage at its maximum.
				if (!XTools.contains(skills[currentSkill].skillId, Constants.rageSkillIds)) {
					// 消耗真气的技能
					if (skills[currentSkill].energyCost > mate.mp) {
						showMessage("\u771f\u6c14\u4e0d\u8db3", true, null);
					} else if (skills[currentSkill].allyTarget != 0) {
						// Skills with allyTarget set pick hero targets and also need
						// battle.healAllowed to accept the skill.
						if (battle.selectHeroTargets(skills[currentSkill].targetType + 1) && battle.healAllowed(skills[currentSkill])) {
							mate.spendSkillCost(skills[currentSkill]);
							return skills[currentSkill].skillId;
						}
					} else if (battle.selectMonsterTargets(skills[currentSkill].targetType + 1)) {
						// A single-target skill with effect id 0 checks the chosen hero. A
						// full-health or dead target is refused, and the selection is cleared to
						// -1 so the player can choose again.
						if (skills[currentSkill].targetType != 0
								|| !TextUtil.containsShort(0, skills[currentSkill].effectIds)) {
							mate.spendSkillCost(skills[currentSkill]);
							return skills[currentSkill].skillId;
						}
						if (battle.heroes[battle.targetIndex].hp == battle.heroes[battle.targetIndex].maxHp) {
							showMessage("\u76ee\u6807\u751f\u547d\u5df2\u6ee1", true, null);
							battle.targetIndex = -1;
							battle.heroTargetFlags = TextUtil.fillByteArray(battle.heroTargetFlags, -1);
						} else {
							if (!battle.heroes[battle.targetIndex].isDead()) {
								mate.spendSkillCost(skills[currentSkill]);
								return skills[currentSkill].skillId;
							}
							showMessage("\u76ee\u6807\u5df2\u6b7b\u4ea1", true, null);
							battle.targetIndex = -1;
							battle.heroTargetFlags = TextUtil.fillByteArray(battle.heroTargetFlags, -1);
						}
					}
				} else if (mate.rage < mate.maxRage) {
					// 怒气技能
					showMessage("\u6012\u6c14\u4e0d\u8db3", true, null);
				} else {
					// The rage is spent only once a target is chosen.
					if (skills[currentSkill].allyTarget != 0) {
						if (battle.selectHeroTargets(skills[currentSkill].targetType + 1)) {
							mate.spendSkillCost(skills[currentSkill]);
							return skills[currentSkill].skillId;
						}
					} else if (battle.selectMonsterTargets(skills[currentSkill].targetType + 1)) {
						if (skills[currentSkill].targetType != 0
								|| !TextUtil.containsShort(0, skills[currentSkill].effectIds)) {
							mate.spendSkillCost(skills[currentSkill]);
							return skills[currentSkill].skillId;
						}
						// In the rage path, the full-health refusal also requires effect id 0
						// among the skill's effects.
						if (battle.heroes[battle.targetIndex].hp == battle.heroes[battle.targetIndex].maxHp
								&& TextUtil.containsShort(0, skills[currentSkill].effectIds)) {
							showMessage("\u76ee\u6807\u751f\u547d\u5df2\u6ee1", true, null);
							battle.targetIndex = -1;
							battle.heroTargetFlags = TextUtil.fillByteArray(battle.heroTargetFlags, -1);
						} else {
							if (!battle.heroes[battle.targetIndex].isDead()) {
								mate.spendSkillCost(skills[currentSkill]);
								return skills[currentSkill].skillId;
							}
							showMessage("\u76ee\u6807\u5df2\u6b7b\u4ea1", true, null);
							battle.targetIndex = -1;
							battle.heroTargetFlags = TextUtil.fillByteArray(battle.heroTargetFlags, -1);
						}
					}
				}
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawSkillPanel(g);
			Ui.drawSkillList(g, windowSlice(currentSkill, skills), windowIndex, currentSkill, skills.length - 1,
					14, 15, 100);
			// Rows are 22 pixels apart starting at y 43, so the cursor follows windowIndex, not
			// the absolute index.
			Ui.setCursor(115, 43 + 22 * windowIndex);
			Ui.drawCursor(g);
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
	}

	// 功法
	private static boolean runSkillMenu() {
		// Browses each party member's active skills in a three-row window. Left and right change
		// member and reset the cursor and window; back or confirm return to the tab bar.
		boolean loop = true;
		int currentMate = 0;
		int currentSkill = 0;
		Mate[] mates = Game.getParty();
		Skill[] skills = Game.getParty()[0].getActiveSkills();
		byte windowDisp;
		initWindow(windowDisp = (byte) (3 > skills.length ? skills.length : 3), skills.length);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (!Input.backPressed() && !Input.confirmPressed()) {
				if (Input.pressed(8)) {
					currentMate = --currentMate < 0 ? mates.length - 1 : currentMate;
					currentSkill = 0;
					skills = Game.getParty()[currentMate].getActiveSkills();
					// The window is rebuilt for the new member, since skill counts can differ.
					initWindow(windowDisp = (byte) (3 > skills.length ? skills.length : 3), skills.length);
				} else if (Input.pressed(4)) {
					currentMate++;
					currentMate = currentMate == mates.length ? 0 : currentMate;
					currentSkill = 0;
					skills = Game.getParty()[currentMate].getActiveSkills();
					initWindow(windowDisp = (byte) (3 > skills.length ? skills.length : 3), skills.length);
				} else if (Input.pressed(1)) {
					if (--currentSkill < 0) {
						currentSkill = skills.length - 1;
						windowStart = skills.length - windowDisp;
						windowEnd = skills.length - 1;
					} else {
						scrollWindow(currentSkill);
					}
					currentSkill = currentSkill < 0 ? skills.length - 1 : currentSkill;
					scrollWindow(currentSkill);
				} else if (Input.pressed(2)) {
					currentSkill++;
					if (currentSkill == skills.length) {
						currentSkill = 0;
						windowStart = 0;
						windowEnd = windowDisp - 1;
					} else {
						scrollWindow(currentSkill);
					}
				}
			} else {
				loop = false;
				menuState = 0;
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawSkillFrame(g);
			Ui.drawPortraits(g, mates);
			Ui.setCursor(30 + currentMate * 42, 50);
			Ui.drawCursor(g);
			Ui.drawSkillList(g, windowSlice(currentSkill, skills), windowIndex, currentSkill, skills.length - 1,
					14, 67, 56);
			Ui.drawSoftKeys(g);
			Ui.drawPageIndicator(g);
			Game.waitFrame();
		}
		return true;
	}

	// 成就：称号的装备和卸下
	private static boolean runTitleMenu() {
		// Lists titles by group, one group per entry of Mate.equipIds, in a four-row window.
		// Confirm opens a popup to equip or remove the title.
		boolean loop = true;
		int currentGroup = 0;
		int currentItem = 0;
		Item[] titles = Mate.listEquipsOfTier(0);
		byte windowDisp;
		initWindow(windowDisp = (byte) (4 > titles.length ? titles.length : 4), titles.length);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed()) {
				loop = false;
				menuState = 0;
			} else if (Input.pressed(8)) {
				currentGroup = --currentGroup < 0 ? Mate.equipIds.length - 1 : currentGroup;
				currentItem = 0;
				titles = Mate.listEquipsOfTier(currentGroup);
				initWindow(windowDisp = (byte) (4 > titles.length ? titles.length : 4), titles.length);
			} else if (Input.pressed(4)) {
				currentGroup++;
				currentGroup = currentGroup == Mate.equipIds.length ? 0 : currentGroup;
				currentItem = 0;
				titles = Mate.listEquipsOfTier(currentGroup);
				initWindow(windowDisp = (byte) (4 > titles.length ? titles.length : 4), titles.length);
			} else if (Input.pressed(1)) {
				if (--currentItem < 0) {
					currentItem = titles.length - 1;
					windowStart = titles.length - windowDisp;
					windowEnd = titles.length - 1;
				} else {
					scrollWindow(currentItem);
				}
				scrollWindow(currentItem = currentItem < 0 ? titles.length - 1 : currentItem);
			} else if (Input.pressed(2)) {
				currentItem++;
				if (currentItem == titles.length) {
					currentItem = 0;
					windowStart = 0;
					windowEnd = windowDisp - 1;
				} else {
					scrollWindow(currentItem);
				}
			} else if (Input.confirmPressed()) {
				Item equip = titles[currentItem];
				boolean choosing = true;
				int selection = 0;
				String[] ops = { "\u88c5\u5907", "\u5378\u4e0b" };
				while (choosing) {
					Graphics2 popupG = Game.getGraphics();
					Ui.drawMenuFrame(popupG);
					Ui.drawPopupMenu(popupG, null, ops, selection, false);
					if (Input.confirmPressed()) {
						if (selection == 0) {
							byte owner;
							// findMateIndex returns -1 when no one wears the title, so a member is
							// picked to wear it. -2 means the title is not obtained yet; any other
							// value is the index of the member already wearing it.
							if ((owner = Mate.findMateIndex(equip.id)) == -1) {
								int mate;
								if ((mate = selectCharacter()) == -1) {
									// Cancelling the member choice leaves the popup without
									// equipping.
									break;
								}
								Game.getMate(mate).equip(equip);
							} else if (owner == -2) {
								showMessage("\u5c1a\u672a\u83b7\u5f97\u79f0\u53f7", false, null);
							} else {
								showMessageFlag(Game.getParty()[owner].name + "\u5df2\u88c5\u5907\u8be5\u79f0\u53f7",
										false);
							}
						} else {
							Mate mate;
							// The wearer is found by slot 0 of each member's equipSlots.
							if ((mate = findRoleById(equip.id)) == null) {
								showMessageFlag("\u5c1a\u672a\u88c5\u5907\u8be5\u79f0\u53f7", false);
							} else {
								mate.unequipTitle();
								showMessageFlag(mate.name + "\u5df2\u5378\u4e0b\u8be5\u79f0\u53f7", false);
							}
						}
						choosing = false;
					} else {
						if (Input.backPressed()) {
							break;
						}
						if (Input.pressed(3)) {
							selection = moveIndex(selection, ops.length, true);
						}
					}
					Game.waitFrame();
				}
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			// 16777215 is white: a white 176 by 208 box with a black inset 5 pixels in forms the
			// frame.
			g.setColor(16777215);
			g.fillRect(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(5, 5, 166, 198);
			Ui.drawTitleTabs(g, currentGroup);
			Ui.setCursor(30 + currentGroup * 42, 25);
			Ui.drawCursor(g);
			Ui.drawTitleList(g, windowSlice(currentItem, titles), windowIndex, currentItem, titles.length - 1);
			Ui.drawSoftKeys(g);
			Ui.drawPageIndicator(g);
			Game.waitFrame();
		}
		return true;
	}

	// 队伍：选择参战人员
	private static boolean runTeamSetup() {
		// Lets the player choose which members fight. Each member's flag is at index attack in
		// Mate.unlockFlags.
		boolean loop = true;
		int cur = 0;
		Mate[] mates = Game.getParty();
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed()) {
				loop = false;
				menuState = 0;
			} else if (Input.pressed(1)) {
				cur = --cur < 0 ? mates.length - 1 : cur;
			} else if (Input.pressed(2)) {
				cur++;
				cur = cur == mates.length ? 0 : cur;
			} else if (Input.confirmPressed()) {
				Mate.unlockFlags[mates[cur].attack] = !Mate.unlockFlags[mates[cur].attack];
				// If every flag is set after the toggle, or none is, the toggle is undone and a
				// message is shown. So at least one flag stays set and at least one stays clear.
				boolean anyIn = false;
				for (int i = 0; i < Mate.unlockFlags.length; i++) {
					if (Mate.unlockFlags[i]) {
						anyIn = true;
						break;
					}
				}
				if (anyIn) {
					boolean anyOut = false;
					for (int i = 0; i < Mate.unlockFlags.length; i++) {
						if (!Mate.unlockFlags[i]) {
							anyOut = true;
							break;
						}
					}
					if (!anyOut) {
						Mate.unlockFlags[mates[cur].attack] = !Mate.unlockFlags[mates[cur].attack];
						showMessage("\u6700\u591a\u4e09\u4eba\u53c2\u6218", false, null);
					}
				} else {
					Mate.unlockFlags[mates[cur].attack] = !Mate.unlockFlags[mates[cur].attack];
					showMessage("\u81f3\u5c11\u6709\u4e00\u4eba\u53c2\u6218", false, null);
				}
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawPanel(g);
			Ui.drawTeam(g, mates);
			Ui.drawTeamCursor(g, mates, cur);
			Ui.setCursor(50, 50 + cur * 40);
			Ui.drawCursor(g);
			Ui.drawSoftKeys(g);
			Ui.drawPageIndicator(g);
			Game.waitFrame();
		}
		return true;
	}

	// 任务：当前任务、任务列表和地图
	private static boolean runQuestMenu() {
		// Quest tab with two pages: page 0 shows Mate.defaultOption, and page 1 lists
		// Mate.availableOptions in a four-row window. Confirm opens the map browser.
		boolean loop = true;
		int tab = 0;
		int cur = 0;
		Message current = Mate.defaultOption();
		Message[] quests = Mate.availableOptions();
		byte windowDisp = 4;
		// A short list shrinks the window so it never shows more rows than there are entries.
		if (quests.length < 4) {
			windowDisp = (byte) quests.length;
		}
		initWindow(windowDisp, quests.length);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed()) {
				loop = false;
				menuState = 0;
			} else if (Input.pressed(8)) {
				tab = --tab < 0 ? 1 : tab;
				cur = 0;
				initWindow(windowDisp, quests.length);
			} else if (Input.pressed(4)) {
				tab = ++tab == 2 ? 0 : tab;
				cur = 0;
				initWindow(windowDisp, quests.length);
			} else if (Input.pressed(1)) {
				if (--cur < 0) {
					cur = quests.length - 1;
					windowStart = quests.length - windowDisp;
					windowEnd = quests.length - 1;
				} else {
					scrollWindow(cur);
				}
				scrollWindow(cur = cur < 0 ? quests.length - 1 : cur);
			} else if (Input.pressed(2)) {
				cur++;
				if (cur == quests.length) {
					cur = 0;
					windowStart = 0;
					windowEnd = windowDisp - 1;
				} else {
					scrollWindow(cur);
				}
			} else if (Input.confirmPressed()) {
				boolean viewing = true;
				int captionDelay = 12;
				Ui.setCursor(88, 104);
				// 地图坐标以负数保存
				byte row = (byte) -Ui.mapStart[Game.getLevel()][0];
				// -row and -col index Ui.mapCells, and the start cell comes from the current
				// level's entry in Ui.mapStart.
				byte col = (byte) -Ui.mapStart[Game.getLevel()][1];
				while (viewing) {
					Graphics2 mapG = Game.getGraphics();
					if (Input.backPressed()) {
						viewing = false;
					} else if (Input.pressed(1)) {
						// Up steps -row toward 0 and wraps to the last row. It tries at most
						// mapCells.length cells, stopping at the first whose first flag is set;
						// the other directions scan the same way.
						for (int i = 0; i < Ui.mapCells.length; i++) {
							if (-++row >= 0) {
								if (Ui.mapCells[-row][-col][0]) {
									break;
								}
							} else if (Ui.mapCells[-(row - Ui.mapCells.length)][-col][0]) {
								row -= Ui.mapCells.length;
								break;
							}
						}
						captionDelay = 12;
					} else if (Input.pressed(2)) {
						for (int i = 0; i < Ui.mapCells.length; i++) {
							// Down steps -row toward the last row, and past it the index wraps to
							// row 0.
							if (-(--row) < Ui.mapCells.length) {
								if (Ui.mapCells[-row][-col][0]) {
									break;
								}
							} else if (Ui.mapCells[-(Ui.mapCells.length + row)][-col][0]) {
								row = (byte) (Ui.mapCells.length + row);
								break;
							}
						}
						captionDelay = 12;
					} else if (Input.pressed(8)) {
						// Left steps -col toward 0 and wraps to the last column; right, below,
						// steps the other way.
						for (int i = 0; i < Ui.mapCells[0].length; i++) {
							if (-++col >= 0) {
								if (Ui.mapCells[-row][-col][0]) {
									break;
								}
							} else if (Ui.mapCells[-row][-(col - Ui.mapCells[0].length)][0]) {
								col -= Ui.mapCells[0].length;
								break;
							}
						}
						captionDelay = 12;
					} else if (Input.pressed(4)) {
						for (int i = 0; i < Ui.mapCells[0].length; i++) {
							if (-(--col) < Ui.mapCells[0].length) {
								if (Ui.mapCells[-row][-col][0]) {
									break;
								}
							} else if (Ui.mapCells[-row][-(Ui.mapCells[0].length + col)][0]) {
								col = (byte) (Ui.mapCells[0].length + col);
								break;
							}
						}
						captionDelay = 12;
					}
					Ui.drawBackground(mapG);
					Ui.drawMenuFrame(mapG);
					Ui.drawMapTabs(mapG, 1);
					Ui.drawMiniMap(mapG, col, row);
					Ui.drawCursor(mapG);
					// The location caption appears on the fourteenth frame after the last move,
					// once captionDelay has counted down from 12 to below 0.
					if (captionDelay-- < 0) {
						// mapNameIndex gives each cell's entry in Constants.locationNames.
						Ui.drawCaption(mapG, Constants.locationNames[Ui.mapNameIndex[-row][-col]], 0);
					}
					Ui.drawSoftKeys(mapG);
					Game.waitFrame();
				}
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawMapTabs(g, tab);
			Ui.setCursor(67 + tab * 88, 22);
			Ui.drawCursor(g);
			if (tab == 0) {
				Ui.drawDivider(g, 0, 111, 176);
				Ui.drawQuest(g, current);
			} else {
				Ui.drawDivider(g, 0, 137, 176);
				Ui.drawQuestList(g, windowSlice(cur, quests), windowIndex, cur, quests.length - 1);
			}
			Ui.drawSoftKeys(g);
			Ui.drawPageIndicator(g);
			Game.waitFrame();
		}
		return true;
	}

	// 大地图
	public static void showWorldMap() {
		// World map browser with the same wrap-around navigation as the quest map. Back, confirm
		// or key bit 64 closes it.
		boolean loop = true;
		int captionDelay = 12;
		Ui.setCursor(88, 104);
		byte row = (byte) -Ui.mapStart[Game.getLevel()][0];
		byte col = (byte) -Ui.mapStart[Game.getLevel()][1];
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (!Input.backPressed() && !Input.pressed(64) && !Input.confirmPressed()) {
				if (Input.pressed(1)) {
					for (int i = 0; i < Ui.mapCells.length; i++) {
						if (-++row >= 0) {
							if (Ui.mapCells[-row][-col][0]) {
								break;
							}
						} else if (Ui.mapCells[-(row - Ui.mapCells.length)][-col][0]) {
							row -= Ui.mapCells.length;
							break;
						}
					}
					captionDelay = 12;
				} else if (Input.pressed(2)) {
					for (int i = 0; i < Ui.mapCells.length; i++) {
						if (-(--row) < Ui.mapCells.length) {
							if (Ui.mapCells[-row][-col][0]) {
								break;
							}
						} else if (Ui.mapCells[-(Ui.mapCells.length + row)][-col][0]) {
							row = (byte) (Ui.mapCells.length + row);
							break;
						}
					}
					captionDelay = 12;
				} else if (Input.pressed(8)) {
					for (int i = 0; i < Ui.mapCells[0].length; i++) {
						if (-++col >= 0) {
							if (Ui.mapCells[-row][-col][0]) {
								break;
							}
						} else if (Ui.mapCells[-row][-(col - Ui.mapCells[0].length)][0]) {
							col -= Ui.mapCells[0].length;
							break;
						}
					}
					captionDelay = 12;
				} else if (Input.pressed(4)) {
					for (int i = 0; i < Ui.mapCells[0].length; i++) {
						if (-(--col) < Ui.mapCells[0].length) {
							if (Ui.mapCells[-row][-col][0]) {
								break;
							}
						} else if (Ui.mapCells[-row][-(Ui.mapCells[0].length + col)][0]) {
							col = (byte) (Ui.mapCells[0].length + col);
							break;
						}
					}
					captionDelay = 12;
				}
			} else {
				loop = false;
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawWorldMap(g, col, row);
			Ui.drawCursor(g);
			if (captionDelay-- < 0) {
				Ui.drawCaption(g, Constants.locationNames[Ui.mapNameIndex[-row][-col]], 0);
			}
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
	}

	// 装备：每人4个装备栏
	public static boolean runEquipSlots() {
		// Equipment tab: left and right pick the member, up and down pick one of four slots, and
		// confirm offers equip or remove for that slot.
		boolean loop = true;
		int currentMate = 0;
		int slot = 0;
		Mate[] mates = Game.getParty();
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed()) {
				loop = false;
				menuState = 0;
			} else if (Input.pressed(8)) {
				currentMate = --currentMate < 0 ? mates.length - 1 : currentMate;
				slot = 0;
			} else if (Input.pressed(4)) {
				currentMate++;
				currentMate = currentMate == mates.length ? 0 : currentMate;
				slot = 0;
			} else if (Input.pressed(1)) {
				slot = --slot < 0 ? 3 : slot;
			} else if (Input.pressed(2)) {
				slot = ++slot == 4 ? 0 : slot;
			} else if (Input.confirmPressed()) {
				Mate mate = mates[currentMate];
				boolean choosing = true;
				int option = 0;
				String[] ops = { "\u88c5\u5907", "\u5378\u4e0b" };
				while (choosing) {
					Graphics2 popupG = Game.getGraphics();
					Ui.drawMenuFrame(popupG);
					Ui.drawPopupMenu(popupG, null, ops, option, false);
					if (Input.confirmPressed()) {
						if (option == 0) {
							boolean picking = true;
							int page = 0;
							// The picker lists the member's items for slot + 1, which is one-based
							// like unequipSlot.
							setList(mate.listItemsFor(slot + 1));
							gridCursor = 0;
							fillPage(0);
							while (picking) {
								Graphics2 pickG = Game.getGraphics();
								Ui.drawMenuFrame(pickG);
								if (Input.backPressed()) {
									picking = false;
								} else if (Input.confirmPressed()) {
									if (gridCursor < listItems.length && listItems[gridCursor] != null) {
										// Confirming an item closes the picker whether or not
										// useOrEquip accepted it. On success the grid is rebuilt
										// from the type list for the slot.
										if (mate.useOrEquip(listItems[gridCursor])) {
											setList(Mate.listItemsByType(slot + 1));
											page = 0;
											fillPage(0);
											gridCursor = 0;
										}
										picking = false;
									}
								} else if (Input.pressed(3)) {
									if (Input.pressed(1)) {
										if (gridCursor >= 6) {
											if (page == gridCursor / 6) {
												page--;
												fillPage(page);
											}
											gridCursor -= 6;
										}
									} else if (gridCursor < (gridRows - 1) * 6) {
										if (page + 4 - 1 == gridCursor / 6) {
											page++;
											fillPage(page);
										}
										gridCursor += 6;
									}
								} else if (Input.pressed(12)) {
									if (Input.pressed(8)) {
										if (gridCursor % 6 != 0) {
											gridCursor--;
										}
									} else if (gridCursor % 6 != 5) {
										gridCursor++;
									}
									gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
								}
								// cell is the on-screen index, 0..23, and row is the absolute row.
								int cell = gridCursor - page * 6;
								int row = gridCursor / 6;
								Ui.drawEquipPickFrame(pickG);
								Ui.drawItemGrid(pickG, pageItems, cell, row, gridRows - 1);
								Ui.setGridCursor(cell);
								Ui.drawCursor(pickG);
								String name = null;
								// The description shows only when the on-screen cell holds an
								// item.
								if (cell < pageItems.length && pageItems[cell] != null) {
									name = pageItems[cell].desc;
								}
								Ui.drawDescription(pickG, name, 16, 166, 34);
								Ui.drawSoftKeys(pickG);
								Game.waitFrame();
							}
						} else {
							mate.unequipSlot(slot + 1);
							showMessage("\u5df2\u5378\u4e0b", false, null);
						}
						choosing = false;
					} else if (Input.backPressed()) {
						choosing = false;
					} else if (Input.pressed(3)) {
						option = moveIndex(option, ops.length, true);
					}
					Game.waitFrame();
				}
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawEquipPanel(g);
			Ui.drawPortraits(g, mates);
			Ui.setCursor(30 + currentMate * 42, 50);
			Ui.drawCursor(g);
			// The bonus line lists only the non-zero fields of the slot's item, each followed by
			// two spaces; hpBonus 50 and defense 8 give two entries.
			Item[] equipped = mates[currentMate].listEquippedItems();
			Ui.drawEquipSlots(g, slot, equipped);
			// 当前装备的属性加成
			Item slotItem = equipped[slot];
			String bonus = "" + (slotItem.hpBonus == 0 ? "" : "\u6c14\u8840\uff1a+" + slotItem.hpBonus + "  ");
			bonus = bonus + (slotItem.mpBonus == 0 ? "" : "\u5185\u529b\uff1a+" + slotItem.mpBonus + "  ");
			bonus = bonus + (slotItem.expBonus == 0 ? "" : "\u7ecf\u9a8c\uff1a+" + slotItem.expBonus + "  ");
			bonus = bonus + (slotItem.rage == 0 ? "" : "\u6012\u6c14\uff1a+" + slotItem.rage + "  ");
			bonus = bonus + (slotItem.attackBonus == 0 ? "" : "\u653b\u51fb\uff1a+" + slotItem.attackBonus + "  ");
			bonus = bonus + (slotItem.defense == 0 ? "" : "\u9632\u5fa1\uff1a+" + slotItem.defense + "  ");
			bonus = bonus + (slotItem.critBonus == 0 ? "" : "\u72c2\u51fb\uff1a+" + slotItem.critBonus + "  ");
			bonus = bonus + (slotItem.counter == 0 ? "" : "\u53cd\u51fb\uff1a+" + slotItem.counter + "  ");
			bonus = bonus + (slotItem.dodgeBonus == 0 ? "" : "\u8eb2\u907f\uff1a+" + slotItem.dodgeBonus + "  ");
			bonus = bonus + (slotItem.speed == 0 ? "" : "\u901f\u5ea6\uff1a+" + slotItem.speed + "  ");
			Ui.drawDescription(g, bonus, 16, 166, 34);
			Ui.drawSoftKeys(g);
			Ui.drawPageIndicator(g);
			Game.waitFrame();
		}
		return true;
	}

	// 骰子规则说明
	private static void showDiceRules() {
		// Shows the dice rules text until back.
		boolean loop = true;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed()) {
				loop = false;
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawMenuFrame(g);
			Ui.drawPanel(g);
			Ui.drawDescription(g,
					"\u3010\u6bd4\u5927\u5c0f\u6570\u89c4\u5219\u3011|\u5927\u6570\uff1a4\u30015\u30016||\u5c0f\u6570\uff1a1\u30012\u30013||\u80dc\u5229\u6761\u4ef6||\u5982\u679c\u538b\u5927\uff0c\u4e14\u9ab0\u5b50\u7ed3\u679c\u662f4,5,6\u5219\u7b97\u8d62\uff0c\u5c06\u83b7\u5f97\u5148\u524d\u4e0b\u6ce8\u94f6\u4e24\u7684\u53cc\u500d||\u5931\u8d25\u6761\u4ef6||\u5982\u679c\u538b\u5927\uff0c\u4f46\u7b5b\u5b50\u7ed3\u679c\u662f1,2,3\u5219\u7b97\u8f93\uff0c\u5c06\u6263\u9664\u5148\u524d\u4e0b\u6ce8\u7684\u94f6\u4e24||\u3010\u6bd4\u5355\u53cc\u6570\u89c4\u5219\u3011||\u5355\u6570\uff1a1\u30013\u30015||\u53cc\u6570\uff1a2\u30014\u30016||\u80dc\u5229\u6761\u4ef6||\u5982\u679c\u538b\u5927\uff0c\u4e14\u7b5b\u5b50\u7ed3\u679c\u662f1,3,5\u5219\u7b97\u8d62\uff0c\u5c06\u83b7\u5f97\u5148\u524d\u4e0b\u6ce8\u94f6\u4e24\u7684\u53cc\u500d||\u5931\u8d25\u6761\u4ef6||\u5982\u679c\u538b\u5927\uff0c\u4f46\u7b5b\u5b50\u7ed3\u679c\u662f2,4,6\u5219\u7b97\u8f93\uff0c\u5c06\u6263\u9664\u5148\u524d\u4e0b\u6ce8\u7684\u94f6\u4e24||\u3010\u6bd4\u6570\u5b57\u89c4\u5219\u3011||\u80dc\u5229\u6761\u4ef6||\u5982\u679c\u538b1\uff0c\u4e14\u7b5b\u5b50\u7ed3\u679c\u662f1\u5219\u7b97\u8d62\uff0c\u5c06\u83b7\u5f97\u5148\u524d\u4e0b\u6ce8\u94f6\u4e24\u7684\u516d\u500d||\u5931\u8d25\u6761\u4ef6||\u5982\u679c\u538b\u5927\uff0c\u4f46\u7b5b\u5b50\u7ed3\u679c\u662f\u5176\u4f59\u6570\u5b57\u5219\u7b97\u8f93\uff0c\u5c06\u6263\u9664\u5148\u524d\u4e0b\u6ce8\u7684\u94f6\u4e24||\u3010\u540d\u8bcd\u8bf4\u660e\u3011|||\u4e0b\u6ce8\uff1a\u5728\u60f3\u8981\u4e0b\u6ce8\u7684\u5730\u65b9\u70b9\u51fb5\u952e\uff0c\u5373\u53ef\u4e0b\u6ce8\uff0c\u6700\u5c11\u4e0b\u6ce8\u4e3a100\u4e24\u3002||\u4e70\u5b9a\u79bb\u624b\uff1a\u5f53\u62bc\u6ce8\u5b8c\u6bd5\u540e\uff0c\u70b9\u51fb\u4e70\u5b9a\u79bb\u624b\uff0c\u5373\u5f00\u59cb\u6295\u7b5b\u5b50\u3002||\u91cd\u65b0\u4e0b\u6ce8\uff1a\u70b9\u51fb\u91cd\u65b0\u4e0b\u6ce8\uff0c\u4e0b\u6ce8\u7684\u94b1\u5f52\u8fd8\u7ed9\u4f60\u3002|",
					19, 18, 173);
			Game.waitFrame();
		}
	}

	// 赌坊
	public static boolean runGamble() {
		// Betting house menu with five entries that wrap under up and down: 0 runs the
		// big-or-small table here, 1 odd or even, 2 numbers, 3 the rules, and 4 leaves. The dice
		// actor exists only while this screen is open.
		boolean loop = true;
		int cur = 0;
		Ui.openMenu();
		dice = new Actor(new Animation("/shaizi", 0, true));
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (!Input.backPressed()) {
				if (Input.pressed(1)) {
					cur = --cur < 0 ? 4 : cur;
				} else if (Input.pressed(2)) {
					cur = ++cur == 5 ? 0 : cur;
				} else if (Input.confirmPressed()) {
					switch (cur) {
					case 0: {
						// 比大小
						boolean betting = true;
						// Two-row table. Row 0 places stakes (column 0 small, column 1 big); row 1
						// rolls (column 0) or returns the stakes (column 1). Up and down both just
						// switch rows.
						byte row = 0;
						byte col = 0;
						short small = 0;
						short big = 0;
						while (betting) {
							Graphics2 betG = Game.getGraphics();
							Ui.drawMenuFrame(betG);
							if (Input.backPressed()) {
								// Leaving the table refunds the open stakes.
								Mate.addMoney(big + small);
								betting = false;
							} else if (Input.pressed(1)) {
								byte next;
								row = (next = (byte) (row + 1)) == 2 ? (byte) 0 : next;
								col = 0;
							} else if (Input.pressed(2)) {
								byte next;
								row = (next = (byte) (row - 1)) == -1 ? (byte) 1 : next;
								col = 0;
							} else if (Input.pressed(8)) {
								byte next;
								col = (next = (byte) (col - 1)) == -1 ? (byte) 1 : next;
							} else if (Input.pressed(4)) {
								byte next;
								col = (next = (byte) (col + 1)) == 2 ? (byte) 0 : next;
							} else if (Input.confirmPressed()) {
								// Each confirm on row 0 first checks for at least 100 gold, then
								// moves 100 to the chosen side, up to 9900 per side.
								if (row == 0 && Mate.gold < 100) {
									showMessage("\u94f6\u4e24\u4e0d\u8db3\uff01", false, null);
								} else if (row == 0) {
									if (col == 0) {
										if (small < 9900) {
											small += 100;
											Mate.addMoney(-100);
										} else {
											showMessage("\u6700\u591a\u4e0b\u6ce89900\uff01", false, null);
										}
									} else if (big < 9900) {
										big += 100;
										Mate.addMoney(-100);
									} else {
										showMessage("\u6700\u591a\u4e0b\u6ce89900\uff01", false, null);
									}
								} else if (col == 0) {
									// Rolling needs a stake on at least one side.
									if (big + small == 0) {
										showMessage("\u6700\u5c11\u4e0b\u6ce8100\uff01", false, null);
									} else {
										rollDice();
										int win;
										// Faces 1 to 3 (diceValue 0..2) pay twice the small stake;
										// the rest pay twice the big one. Stakes were already
										// taken, so win is payout minus total staked: small 300,
										// big 200 and diceValue 3 pay 400, so win is -100.
										if (diceValue < 3) {
											win = (small << 1) - small - big;
											Mate.addMoney(small << 1);
										} else {
											win = (big << 1) - small - big;
											Mate.addMoney(big << 1);
										}
										if (win < 0) {
											showMessageFlag("\u5f88\u9057\u61be\uff0c\u4f60\u8f93\u6389\u4e86" + -win
													+ "\uff01", false);
										} else {
											showMessageFlag("\u606d\u559c\u4f60\uff0c\u4f60\u8d62\u4e86" + win
													+ "\uff01", false);
											// On a win, luckLevel is set to the highest tier the
											// win reaches: 1000, 5000, 10000, 20000 and 30000 give
											// levels 1 to 5. checkAchievements turns these levels
											// into achievements.
											if (win >= 1000) {
												Mate.luckLevel = 1;
											}
											if (win >= 5000) {
												Mate.luckLevel = 2;
											}
											if (win >= 10000) {
												Mate.luckLevel = 3;
											}
											if (win >= 20000) {
												Mate.luckLevel = 4;
											}
											if (win >= 30000) {
												Mate.luckLevel = 5;
											}
											// A win of 1000 or more also grants stone 197, the id
											// runEnhance gives 50 per crystal, when randomInt(0,
											// 100) returns less than 5.
											if (win >= 1000 && XTools.randomInt(0, 100) < 5) {
												showMessageFlag(
														"\u606d\u559c\u4f60\uff0c\u4f60\u83b7\u5f97\u4e861\u4e2a\u8d85\u7ea7\u7384\u6676\uff01",
														false);
												Mate.addStone((short) 197, (short) 1);
											}
										}
										// The stakes are cleared and the cursor returns to the
										// stake row for the next round.
										small = 0;
										big = 0;
										row = 0;
									}
								} else {
									// 重新下注
									Mate.addMoney(big + small);
									small = 0;
									big = 0;
								}
							}
							Ui.drawPanel(betG);
							Ui.drawBetTable(betG, row, col);
							Ui.drawBigSmallBets(betG, small, big);
							Ui.setCursor(70 + col * 90, 80 + row * 62);
							Ui.drawCursor(betG);
							Game.waitFrame();
						}
						break;
					}
					case 1:
						runOddEvenBet();
						break;
					case 2:
						runNumberBet();
						break;
					case 3:
						showDiceRules();
						break;
					case 4:
						loop = false;
						break;
					default:
						break;
					}
				}
			} else {
				loop = false;
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawPanel(g);
			Ui.setCursor(118, 43 + cur * 15);
			Ui.drawGambleMenu(g, cur);
			Ui.drawCursor(g);
			Ui.drawSoftKeys(g);
			Ui.drawPageIndicator(g);
			Game.waitFrame();
		}
		Ui.closeMenu();
		dice = null;
		return true;
	}

	// 掷骰子动画，结果保存在 diceValue (0-5)
	private static void rollDice() {
		// A fresh diceValue is drawn each frame while frames is not negative. frames falls from 24
		// to 12 on its own, waits there for confirm, then falls to -1, after which the result is
		// shown.
		boolean rolling = true;
		boolean stopped = false;
		int frames = 24;
		dice.setAction(0);
		while (rolling) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (frames >= 0) {
				diceValue = (byte) XTools.randomInt(0, 5);
			}
			// Back ends the roll early and leaves diceValue at its last random draw.
			if (Input.backPressed()) {
				rolling = false;
			} else if (Input.confirmPressed() && frames <= 12) {
				stopped = true;
			}
			// At 12 the countdown pauses, and a prompt is drawn until confirm sets stopped.
			if (frames > 12 || stopped) {
				frames--;
			}
			Ui.drawDice(g, dice);
			if (frames <= 12 && !stopped) {
				g.drawColorString("\u63095\u952e\u505c", 88, 135, 17, 16777215);
			}
			// The value drawn on the frame where frames was 0 is the result. Action 1 plays for 22
			// frames; then face action diceValue + 2 blinks with the input box, shown every fourth
			// frame, for 26 frames.
			if (frames < 0) {
				dice.setAction(1);
				int wait = 20;
				boolean pausing = true;
				while (pausing) {
					Graphics2 diceG = Game.getGraphics();
					Ui.drawMenuFrame(diceG);
					Ui.drawDice(diceG, dice);
					if (wait-- < 0) {
						pausing = false;
					}
					Game.waitFrame();
				}
				boolean flashing = true;
				int flash = 24;
				dice.setAction(diceValue + 2);
				while (flashing) {
					Graphics2 diceG = Game.getGraphics();
					Ui.drawMenuFrame(diceG);
					if (flash % 4 == 0) {
						Ui.drawInputBox(diceG);
					} else {
						Ui.drawDice(diceG, dice);
					}
					if (flash-- < 0) {
						flashing = false;
					}
					Game.waitFrame();
				}
				rolling = false;
			}
			Game.waitFrame();
		}
	}

	/**
	 * Total of all entries, used for refunds and for the total stake in the number game.
	 */
	private static int sum(int[] values) {
		int total = 0;
		for (int i = 0; i < values.length; i++) {
			total += values[i];
		}
		return total;
	}

	// 比数字：6个数字各自下注，最后一行为操作
	private static void runNumberBet() {
		// Number table with six stakes, one per face. On rows 0 to 2, column 0 stakes bets[row]
		// and column 1 stakes bets[row + 3]; row 3 holds roll (column 0) and refund (column 1).
		boolean loop = true;
		byte row = 0;
		byte col = 0;
		int[] bets = new int[6];
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				Mate.addMoney(sum(bets));
				loop = false;
			} else if (Input.pressed(2)) {
				byte next;
				// Here down moves to the next row and wraps from 3 to 0; up goes the other way.
				row = (next = (byte) (row + 1)) == 4 ? (byte) 0 : next;
			} else if (Input.pressed(1)) {
				byte next;
				row = (next = (byte) (row - 1)) == -1 ? (byte) 3 : next;
			} else if (Input.pressed(8)) {
				byte next;
				col = (next = (byte) (col - 1)) == -1 ? (byte) 1 : next;
			} else if (Input.pressed(4)) {
				byte next;
				col = (next = (byte) (col + 1)) == 2 ? (byte) 0 : next;
			} else if (Input.confirmPressed()) {
				// Rolling with nothing staked is refused; the gold check applies only to the stake
				// rows.
				if (row == 3 && col == 0 && sum(bets) == 0) {
					showMessage("\u6700\u5c11\u4e0b\u6ce8100\uff01", false, null);
				} else if (row != 3 && Mate.gold < 100) {
					showMessage("\u94f6\u4e24\u4e0d\u8db3\uff01", false, null);
				} else if (row != 3) {
					if (col == 0) {
						if (bets[row] < 9900) {
							bets[row] += 100;
							Mate.addMoney(-100);
						} else {
							showMessage("\u6700\u591a\u4e0b\u6ce89900\uff01", false, null);
						}
					} else if (bets[row + 3] < 9900) {
						bets[row + 3] += 100;
						Mate.addMoney(-100);
					} else {
						showMessage("\u6700\u591a\u4e0b\u6ce89900\uff01", false, null);
					}
				} else if (col == 0) {
					rollDice();
					// Only the stake on the rolled face pays, at six times. 200 on index 2 and 100
					// on index 4 with diceValue 2 pay 1200 and win 900.
					int win = bets[diceValue] * 6 - sum(bets);
					Mate.addMoney(bets[diceValue] * 6);
					if (win < 0) {
						showMessageFlag("\u5f88\u9057\u61be\uff0c\u4f60\u8f93\u6389\u4e86" + -win + "\uff01", false);
					} else {
						showMessageFlag("\u606d\u559c\u4f60\uff0c\u4f60\u8d62\u4e86" + win + "\uff01", false);
						if (win >= 1000) {
							Mate.luckLevel = 1;
						}
						if (win >= 5000) {
							Mate.luckLevel = 2;
						}
						if (win >= 10000) {
							Mate.luckLevel = 3;
						}
						if (win >= 20000) {
							Mate.luckLevel = 4;
						}
						if (win >= 30000) {
							Mate.luckLevel = 5;
						}
						if (win >= 1000 && XTools.randomInt(0, 100) < 5) {
							showMessageFlag(
									"\u606d\u559c\u4f60\uff0c\u4f60\u83b7\u5f97\u4e861\u4e2a\u8d85\u7ea7\u7384\u6676\uff01",
									false);
							Mate.addStone((short) 197, (short) 1);
						}
					}
					// Stakes and cursor are reset for the next round.
					TextUtil.fill(bets, 0);
					row = 0;
					col = 0;
				} else {
					// 重新下注
					Mate.addMoney(sum(bets));
					TextUtil.fill(bets, 0);
				}
			}
			Ui.drawPanel(g);
			Ui.drawNumberTable(g, row, col);
			Ui.drawNumberBets(g, bets);
			Ui.setCursor(70 + col * 90, 70 + row * 25);
			Ui.drawCursor(g);
			Game.waitFrame();
		}
	}

	// 比单双
	private static void runOddEvenBet() {
		// Odd-or-even table laid out like big-or-small: column 0 stakes odd and column 1 stakes
		// even.
		boolean loop = true;
		byte row = 0;
		byte col = 0;
		short odd = 0;
		short even = 0;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				Mate.addMoney(odd + even);
				loop = false;
			} else if (Input.pressed(1)) {
				byte next;
				row = (next = (byte) (row + 1)) == 2 ? (byte) 0 : next;
				col = 0;
			} else if (Input.pressed(2)) {
				byte next;
				row = (next = (byte) (row - 1)) == -1 ? (byte) 1 : next;
				col = 0;
			} else if (Input.pressed(8)) {
				byte next;
				col = (next = (byte) (col - 1)) == -1 ? (byte) 1 : next;
			} else if (Input.pressed(4)) {
				byte next;
				col = (next = (byte) (col + 1)) == 2 ? (byte) 0 : next;
			} else if (Input.confirmPressed()) {
				if (row == 0 && Mate.gold < 100) {
					showMessage("\u94f6\u4e24\u4e0d\u8db3\uff01", false, null);
				} else if (row == 0) {
					if (col == 0) {
						if (odd < 9900) {
							odd += 100;
							Mate.addMoney(-100);
						} else {
							showMessage("\u6700\u591a\u4e0b\u6ce89900\uff01", false, null);
						}
					} else if (even < 9900) {
						even += 100;
						Mate.addMoney(-100);
					} else {
						showMessage("\u6700\u591a\u4e0b\u6ce89900\uff01", false, null);
					}
				} else if (col == 0) {
					if (even + odd == 0) {
						showMessage("\u6700\u5c11\u4e0b\u6ce8100\uff01", false, null);
					} else {
						rollDice();
						int win;
						// diceValue 0, 2 and 4 are faces 1, 3 and 5 and pay twice the odd stake;
						// the rest pay twice the even stake. Odd 100 and even 300 with diceValue 1
						// pay 600 and win 200.
						if (diceValue != 0 && diceValue != 2 && diceValue != 4) {
							win = (even << 1) - odd - even;
							Mate.addMoney(even << 1);
						} else {
							win = (odd << 1) - odd - even;
							Mate.addMoney(odd << 1);
						}
						if (win < 0) {
							showMessageFlag("\u5f88\u9057\u61be\uff0c\u4f60\u8f93\u6389\u4e86" + -win + "\uff01", false);
						} else {
							showMessageFlag("\u606d\u559c\u4f60\uff0c\u4f60\u8d62\u4e86" + win + "\uff01", false);
							if (win >= 1000) {
								Mate.luckLevel = 1;
							}
							if (win >= 5000) {
								Mate.luckLevel = 2;
							}
							if (win >= 10000) {
								Mate.luckLevel = 3;
							}
							if (win >= 20000) {
								Mate.luckLevel = 4;
							}
							if (win >= 30000) {
								Mate.luckLevel = 5;
							}
							if (win >= 1000 && XTools.randomInt(0, 100) < 5) {
								showMessageFlag(
										"\u606d\u559c\u4f60\uff0c\u4f60\u83b7\u5f97\u4e861\u4e2a\u8d85\u7ea7\u7384\u6676\uff01",
										false);
								Mate.addStone((short) 197, (short) 1);
							}
						}
						odd = 0;
						even = 0;
						row = 0;
					}
				} else {
					// 重新下注
					Mate.addMoney(odd + even);
					odd = 0;
					even = 0;
				}
			}
			Ui.drawPanel(g);
			Ui.drawBetTable(g, row, col);
			Ui.drawOddEvenBets(g, odd, even);
			Ui.setCursor(70 + col * 90, 80 + row * 62);
			Ui.drawCursor(g);
			Game.waitFrame();
		}
	}

	/**
	 * 商店买卖的道具格子
	 * 
	 * @param selling
	 *            true 为出售，false 为购买
	 * @param category
	 *            0 物品，1 装备，2 材料
	 * @param priceFactor
	 *            价格除数（负数为乘数）
	 */
	private static boolean runTradeGrid(boolean selling, int category, int priceFactor) {
		// Selling asks the quantity with factor 2, half the item price, and pays price once the
		// matching consume call succeeds. Buying uses priceFactor and adds the goods only when
		// addMoney(-price) succeeds. Categories: 0 medicines, 1 items, 2 stones.
		boolean loop = true;
		gridCursor = 0;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				loop = false;
			} else if (Input.confirmPressed()) {
				if (gridCursor < listItems.length && listItems[gridCursor] != null) {
					if (selling) {
						short qty;
						if ((qty = selectQuantity(listItems[gridCursor], 2)) != 0) {
							switch (category) {
							case 0:
								if (Mate.consumeMedicine(listItems[gridCursor].id, qty)) {
									Mate.addMoney(price);
									showMessageFlag("\u83b7\u5f97\u94f6\u4e24" + price, false);
									// The list is rebuilt after a sale while gridPage is kept, so
									// the view stays on the same rows.
									setList(Mate.listMedicines());
									fillPage(gridPage);
									break;
								}
								// The failure message appears only when the price is not zero.
								if (price != 0) {
									showMessageFlag("\u51fa\u552e\u5931\u8d25", false);
								}
								break;
							case 1:
								if (Mate.consumeItem(listItems[gridCursor].id, qty)) {
									Mate.addMoney(price);
									showMessageFlag("\u83b7\u5f97\u94f6\u4e24" + price, false);
									setList(Mate.listItems());
									fillPage(gridPage);
									break;
								}
								if (price != 0) {
									showMessageFlag("\u51fa\u552e\u5931\u8d25", false);
								}
								break;
							case 2:
								if (Mate.consumeStone(listItems[gridCursor].id, qty)) {
									Mate.addMoney(price);
									showMessageFlag("\u83b7\u5f97\u94f6\u4e24" + price, false);
									setList(Mate.listStones());
									fillPage(gridPage);
									break;
								}
								if (price != 0) {
									showMessageFlag("\u51fa\u552e\u5931\u8d25", false);
								}
								break;
							default:
								break;
							}
						}
					} else {
						short qty;
						if ((qty = selectQuantity(listItems[gridCursor], priceFactor)) != 0) {
							if (Mate.addMoney(-price)) {
								switch (category) {
								case 0:
									Mate.addMedicine(listItems[gridCursor].id, qty);
									showMessageFlag("\u8d2d\u4e70\u6210\u529f", false);
									break;
								case 1:
									Mate.addItem(listItems[gridCursor].id, qty);
									showMessageFlag("\u8d2d\u4e70\u6210\u529f", false);
									break;
								case 2:
									Mate.addStone(listItems[gridCursor].id, qty);
									showMessageFlag("\u8d2d\u4e70\u6210\u529f", false);
									break;
								default:
									break;
								}
							} else {
								showMessageFlag("\u91d1\u94b1\u4e0d\u8db3", false);
								Ui.drawSoftKeys(g);
								// When gold runs short and the platform is enabled,
								// Settings.vars[0] above 4 also sends request 3, the same code
								// system menu entry 6 sends.
								if (Game.getPlatform().isEnabled() && Settings.vars[0] > 4) {
									SmsRewardGame platform = Game.getPlatform();
									Game.getPlatform();
									platform.sendSms(3);
								}
								Ui.drawMenuFrame(g);
							}
						}
					}
				}
			} else if (Input.pressed(3)) {
				// This grid keeps its page in gridPage directly, so the draw helpers see it
				// without a copy.
				if (Input.pressed(1)) {
					if (gridCursor >= 6) {
						if (gridPage == gridCursor / 6) {
							fillPage(--gridPage);
						}
						gridCursor -= 6;
					}
				} else if (gridCursor < (gridRows - 1) * 6) {
					if (gridPage + 4 - 1 == gridCursor / 6) {
						fillPage(++gridPage);
					}
					gridCursor += 6;
				}
			} else if (Input.pressed(12)) {
				if (Input.pressed(8)) {
					if (gridCursor % 6 != 0) {
						gridCursor--;
					}
				} else if (gridCursor % 6 != 5) {
					gridCursor++;
				}
				gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
			}
			drawTabsThree(g, category);
			drawItemSlots(g);
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
		return false;
	}

	public static boolean runItemShop(int shopLevel) {
		// Medicine shop built from the first category of shop table 0. Factor -2 charges twice the
		// item price, so price 50 and a count of 3 cost 300.
		boolean loop = true;
		gridCursor = 0;
		gridPage = 0;
		setList(buildItemGrid(0)[0]);
		fillPage(gridPage);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				loop = false;
			} else if (Input.confirmPressed()) {
				short qty;
				// Short-circuiting asks the count first and charges only a non-zero count; the
				// medicine is added only after the payment succeeds.
				if (gridCursor < listItems.length && listItems[gridCursor] != null
						&& ((qty = selectQuantity(listItems[gridCursor], -2)) != 0 && Mate.addMoney(-price))) {
					Mate.addMedicine(listItems[gridCursor].id, qty);
					showMessage("\u8d2d\u4e70\u6210\u529f", false, null);
				}
			} else if (Input.pressed(3)) {
				if (Input.pressed(1)) {
					if (gridCursor >= 6) {
						if (gridPage == gridCursor / 6) {
							fillPage(--gridPage);
						}
						gridCursor -= 6;
					}
				} else if (gridCursor < (gridRows - 1) * 6) {
					if (gridPage + 4 - 1 == gridCursor / 6) {
						fillPage(++gridPage);
					}
					gridCursor += 6;
				}
			} else if (Input.pressed(12)) {
				if (Input.pressed(8)) {
					if (gridCursor % 6 != 0) {
						gridCursor--;
					}
				} else if (gridCursor % 6 != 5) {
					gridCursor++;
				}
				gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
			}
			Ui.drawBackground(g);
			Ui.drawShopFrame(g);
			// A single active tab image marks the medicine category.
			g.drawCell(Ui.tabOnImage, 2, 4, 0, 0, false, false, 88, 10, 17);
			drawItemSlots(g);
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
		return false;
	}

	/**
	 * Four tabs, 40 pixels apart starting at x 15. The selected tab is drawn from tabOnImage, the
	 * others from tabOffImage, each using cell i of a 2 by 4 sheet.
	 */
	private static void drawTabs(Graphics2 g, int tab) {
		Ui.drawShopFrame(g);
		for (int i = 0; i < 4; i++) {
			if (i == tab) {
				g.drawCell(Ui.tabOnImage, 2, 4, 0, i, false, false, 15 + i * 40, 10, 0);
			} else {
				g.drawCell(Ui.tabOffImage, 2, 4, 0, i, false, false, 15 + i * 40, 10, 0);
			}
		}
	}

	private static void drawTabsThree(Graphics2 g, int tab) {
		Ui.drawShopFrame(g);
		for (int i = 0; i < 3; i++) {
			int frame;
			// The third tab reuses cell 3, so the three trade categories (medicines, items,
			// stones) share their tab images with sub tabs 0, 1 and 3 of the item menu.
			if (i == 2) {
				frame = 3;
			} else {
				frame = i;
			}
			if (i == tab) {
				g.drawCell(Ui.tabOnImage, 2, 4, 0, frame, false, false, 15 + i * 40, 10, 0);
			} else {
				g.drawCell(Ui.tabOffImage, 2, 4, 0, frame, false, false, 15 + i * 40, 10, 0);
			}
		}
	}

	/**
	 * Asks whether music should play. Confirm sets XTools.mute to true, which the rest of this
	 * class treats as music on.
	 */
	public static void askMusic() {
		boolean loop = true;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			g.clearScreen(0);
			g.drawCenteredText("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 16777215);
			g.setSoftKeys("\u662f", "\u5426");
			if (Input.confirmPressed()) {
				XTools.mute = true;
				loop = false;
			} else if (Input.backPressed()) {
				XTools.mute = false;
				loop = false;
			}
			Game.waitFrame();
		}
	}

	/**
	 * Turns music off or on after confirmation. Turning it on plays the current level's track,
	 * Constants.levelMusic + 1, when a scene exists, and track 0 otherwise.
	 */
	private static void toggleMusic() {
		if (XTools.mute) {
			if (confirm("\u662f\u5426\u5173\u95ed\u97f3\u4e50")) {
				XTools.mute = false;
				XTools.stopSound();
				return;
			}
		} else if (confirm("\u662f\u5426\u5f00\u542f\u97f3\u4e50")) {
			XTools.mute = true;
			if (Game.getScene() != null) {
				XTools.playSound(Constants.levelMusic[Game.currentLevel] + 1, true);
				return;
			}
			XTools.playSound(0, true);
		}
	}

	// 设置当前格子列表，每行6格，至少4行
	private static void setList(Item[] items) {
		listItems = items;
		// One row per six items, plus one, kept within 4..30. 13 items give 3 rows, raised to 4;
		// 30 give 6; 200 give 34, cut to 30, so the cursor cannot reach entries from index 180 on.
		gridRows = XTools.clamp(gridRows = items.length / 6 + 1, 4, 30);
	}

	// 取出从第 page 行开始的 24 格
	private static void fillPage(int page) {
		// A new array each call, so cells beyond the list end stay null.
		pageItems = new Item[24];
		int idx;
		// Copies from row page onward until 24 cells are filled or the list ends; page 2 copies
		// indices 12 to 35.
		for (int i = page * 6; i < listItems.length && (idx = i - page * 6) < pageItems.length; i++) {
			pageItems[idx] = listItems[i];
		}
	}

	// 战斗中使用物品
	public static boolean runBattleItems(BattleScreen battle) {
		// Item use in battle over the medicine grid. Returns true once an item has been applied,
		// and false when the player backs out.
		boolean loop = true;
		int page = 0;
		setList(Mate.listMedicines());
		gridCursor = 0;
		fillPage(0);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed()) {
				loop = false;
			} else if (Input.confirmPressed()) {
				if (gridCursor < listItems.length && listItems[gridCursor] != null) {
					Ui.drawSoftKeys(g);
					// The item is applied to the fighter chosen by selectHeroTarget. If it is not used,
					// the target selection is cleared.
					if (battle.selectHeroTarget() != -1) {
						// useItem receives the sprite of the chosen hero; a true result ends this
						// screen at once.
						if (battle.useItem(battle.heroSprites[battle.targetIndex], listItems[gridCursor])) {
							setList(Mate.listMedicines());
							fillPage(0);
							gridCursor = 0;
							// The grid is rebuilt before returning, so the next opening starts on
							// a fresh first page.
							return true;
						}
						battle.targetIndex = -1;
						battle.heroTargetFlags = TextUtil.fillByteArray(battle.heroTargetFlags, -1);
					}
				}
			} else if (Input.pressed(3)) {
				if (Input.pressed(1)) {
					if (gridCursor >= 6) {
						if (page == gridCursor / 6) {
							page--;
							fillPage(page);
						}
						gridCursor -= 6;
					}
				} else if (gridCursor < (gridRows - 1) * 6) {
					if (page + 4 - 1 == gridCursor / 6) {
						page++;
						fillPage(page);
					}
					gridCursor += 6;
				}
			} else if (Input.pressed(12)) {
				if (Input.pressed(8)) {
					if (gridCursor % 6 != 0) {
						gridCursor--;
					}
				} else if (gridCursor % 6 != 5) {
					gridCursor++;
				}
				gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
			}
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			gridPage = page;
			int cell = gridCursor - gridPage * 6;
			int row = gridCursor / 6;
			Ui.drawShopFrame(g);
			g.drawCell(Ui.tabOnImage, 2, 4, 0, 0, false, false, 88, 10, 17);
			Ui.drawItemGrid(g, pageItems, cell, row, gridRows - 1);
			Ui.setGridCursor(cell);
			Ui.drawCursor(g);
			String name = null;
			if (cell < pageItems.length && pageItems[cell] != null) {
				name = pageItems[cell].desc;
			}
			Ui.drawDescription(g, name, 16, 166, 34);
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
		return false;
	}

	private static void drawItemPanel(Graphics2 g, int tab) {
		// Derives the on-screen cell and the absolute row from the shared cursor; gridCursor 27
		// with gridPage 2 gives cell 15 and row 4.
		int cell = gridCursor - gridPage * 6;
		int row = gridCursor / 6;
		drawTabs(g, tab);
		Ui.drawItemGrid(g, pageItems, cell, row, gridRows - 1);
		Ui.setGridCursor(cell);
		// 焦点
		Ui.drawCursor(g);
		String name = null;
		if (cell < pageItems.length && pageItems[cell] != null) {
			name = pageItems[cell].desc;
		}
		Ui.drawDescription(g, name, 16, 166, 34);
	}

	private static void drawItemSlots(Graphics2 g) {
		// Same as drawItemPanel without the tab strip, for screens that draw their own tabs.
		int cell = gridCursor - gridPage * 6;
		int row = gridCursor / 6;
		Ui.drawItemGrid(g, pageItems, cell, row, gridRows - 1);
		Ui.setGridCursor(cell);
		// 焦点
		Ui.drawCursor(g);
		String name = null;
		if (cell < pageItems.length && pageItems[cell] != null) {
			name = pageItems[cell].desc;
		}
		Ui.drawDescription(g, name, 16, 166, 34);
	}

	// 强化
	private static boolean runStrengthen() {
		// Forging screen over the equipment list. Items in Constants.maxLevelItems cannot be
		// raised; others offer a view of the change or forging with a normal or a super crystal.
		boolean loop = true;
		int page = 0;
		setList(Mate.listItems());
		gridCursor = 0;
		fillPage(0);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				loop = false;
				menuState = 0;
			} else if (Input.confirmPressed()) {
				if (gridCursor < listItems.length && listItems[gridCursor] != null) {
					if (!XTools.contains(listItems[gridCursor].id, Constants.maxLevelItems)) {
						// The upgraded item is the one with the next id.
						Item result = new Item(listItems[gridCursor].id + 1, 1);
						Item source = listItems[gridCursor];
						boolean choosing = true;
						int option = 0;
						String[] ops = new String[] { "\u67e5\u770b\u53d8\u5316", "\u666e\u901a\u7384\u6676",
								"\u8d85\u7ea7\u7384\u6676" };
						while (choosing) {
							Graphics2 popupG = Game.getGraphics();
							Ui.drawMenuFrame(popupG);
							drawForgePanel(popupG);
							Ui.drawPopupMenu(popupG, null, ops, option, false);
							if (Input.confirmPressed()) {
								if (option != 0) {
									if (option == 1) {
										Item crystal;
										// The normal crystal is stone 179 for items with a
										// negative slot and stone 180 otherwise; the super crystal
										// is stone 197.
										if (source.slot < 0) {
											crystal = Mate.makeStone(179);
										} else {
											crystal = Mate.makeStone(180);
										}
										runEnhance(crystal, source, result);
										// break leaves the popup after a forging attempt, and the
										// list is then reloaded.
										break;
									}
									Item crystal = Mate.makeStone(197);
									runEnhance(crystal, source, result);
									break;
								}
								// Viewing the comparison keeps the popup open.
								showComparison(source, result);
							} else if (Input.backPressed()) {
								choosing = false;
							} else if (Input.pressed(3)) {
								option = moveIndex(option, ops.length, true);
							}
							Game.waitFrame();
						}
						setList(Mate.listItems());
						page = 0;
						fillPage(0);
						gridCursor = 0;
					} else {
						showMessage("\u88c5\u5907\u5df2\u5230\u6700\u5927\u7b49\u7ea7", false, null);
					}
				}
			} else if (Input.pressed(3)) {
				if (Input.pressed(1)) {
					if (gridCursor >= 6) {
						if (page == gridCursor / 6) {
							page--;
							fillPage(page);
						}
						gridCursor -= 6;
					}
				} else if (gridCursor < (gridRows - 1) * 6) {
					if (page + 4 - 1 == gridCursor / 6) {
						page++;
						fillPage(page);
					}
					gridCursor += 6;
				}
			} else if (Input.pressed(12)) {
				if (Input.pressed(8)) {
					if (gridCursor % 6 != 0) {
						gridCursor--;
					}
				} else if (gridCursor % 6 != 5) {
					gridCursor++;
				}
				gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
			}
			Ui.drawBackground(g);
			gridPage = page;
			drawForgePanel(g);
			Ui.drawSoftKeys(g);
			Ui.drawPageIndicator(g);
			Game.waitFrame();
		}
		return true;
	}

	/**
	 * Grid drawing for the forging screen, with the forge frame in place of tabs.
	 */
	private static void drawForgePanel(Graphics2 g) {
		int cell = gridCursor - gridPage * 6;
		int row = gridCursor / 6;
		Ui.drawForgeFrame(g);
		Ui.drawItemGrid(g, pageItems, cell, row, gridRows - 1);
		Ui.setGridCursor(cell);
		// 焦点
		Ui.drawCursor(g);
		String name = null;
		if (cell < pageItems.length && pageItems[cell] != null) {
			name = pageItems[cell].desc;
		}
		Ui.drawDescription(g, name, 16, 166, 34);
	}

	// 物品栏：装备类
	private static boolean runEquipmentBag() {
		// Equipment sub tab: confirm offers equip or sell for the item under the cursor.
		boolean loop = true;
		int page = 0;
		setList(Mate.listItems());
		gridCursor = 0;
		fillPage(0);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				loop = false;
			} else if (Input.confirmPressed()) {
				if (gridCursor < listItems.length && listItems[gridCursor] != null) {
					Item item = listItems[gridCursor];
					boolean changed = false;
					int option = 0;
					String[] ops = { "\u88c5\u5907", "\u51fa\u552e" };
					while (true) {
						Graphics2 popupG = Game.getGraphics();
						Ui.drawMenuFrame(popupG);
						drawItemPanel(popupG, 1);
						Ui.drawPopupMenu(popupG, null, ops, option, false);
						boolean refresh;
						if (Input.confirmPressed()) {
							if (option == 0) {
								// 选择装备的人物
								byte mateIdx = 0;
								Mate[] mates = Game.getParty();
								while (true) {
									Graphics2 pickG = Game.getGraphics();
									Ui.drawMenuFrame(pickG);
									// The labeled block lets a frame with no relevant key skip
									// straight to drawing.
									handleKeys: {
										// Here left (bit 8) moves to the next member and right to
										// the previous one, both wrapping.
										if (Input.pressed(8)) {
											byte next;
											mateIdx = (next = (byte) (mateIdx + 1)) == mates.length ? (byte) 0 : next;
										} else {
											if (!Input.pressed(4)) {
												byte target;
												if (Input.backPressed()) {
													target = -2;
												} else {
													if (!Input.confirmPressed()) {
														break handleKeys;
													}
													// An item with a slot of 0 or less fits only the
													// member whose attack equals -slot - 1; slot -2 fits
													// the member with attack 1. Other members get -1,
													// which shows a message and leaves the picker.
													target = item.slot <= 0 && item.slot != -(mates[mateIdx].attack + 1) ? (byte) -1
															: mateIdx;
												}
												if (target != -1 && target != -2) {
													// The member picker ends after any confirm, and
													// changed records whether useOrEquip accepted the
													// item.
													if (Game.getParty()[target].useOrEquip(item)) {
														changed = true;
														setList(Mate.listItems());
														fillPage(gridPage);
														break;
													}
													changed = false;
													break;
												}
												if (target == -1) {
													showMessage("\u4e0d\u80fd\u88c5\u5907\u8be5\u7c7b\u578b\u6b66\u5668", false, null);
												}
												break;
											}
											byte next;
											mateIdx = (byte) ((next = (byte) (mateIdx - 1)) < 0 ? mates.length - 1 : next);
										}
									}
									Ui.drawMatePickFrame(pickG);
									// The preview shows whether the member can take the item.
									if (item.slot <= 0 && item.slot != -(mates[mateIdx].attack + 1)) {
										Ui.drawMateLocked(pickG, mates[mateIdx]);
									} else {
										Ui.drawMatePreview(pickG, mates[mateIdx], item.slot, item);
									}
									Game.waitFrame();
								}
							} else {
								short qty;
								// Selling uses factor 4, as in the medicine grid.
								if ((qty = selectQuantity(item, 4)) != 0) {
									if (Mate.consumeItem(item.id, qty)) {
										Mate.addMoney(price);
										showMessageFlag("\u83b7\u5f97\u94f6\u4e24" + price, false);
										setList(Mate.listItems());
										fillPage(gridPage);
										changed = true;
									} else if (price != 0) {
										showMessageFlag("\u51fa\u552e\u5931\u8d25", false);
										changed = false;
									}
								}
							}
							// refresh decides whether the grid is rebuilt from row 0 once the
							// popup closes.
							refresh = changed;
						} else {
							if (!Input.backPressed()) {
								if (Input.pressed(3)) {
									option = moveIndex(option, ops.length, true);
								}
								Game.waitFrame();
								// Without confirm or back, the popup stays open for another frame.
								continue;
							}
							refresh = false;
						}
						if (refresh) {
							setList(Mate.listItems());
							page = 0;
							fillPage(0);
							gridCursor = 0;
						}
						break;
					}
				}
			} else if (Input.pressed(3)) {
				if (Input.pressed(1)) {
					if (gridCursor >= 6) {
						if (page == gridCursor / 6) {
							page--;
							fillPage(page);
						}
						gridCursor -= 6;
					}
				} else if (gridCursor < (gridRows - 1) * 6) {
					if (page + 4 - 1 == gridCursor / 6) {
						page++;
						fillPage(page);
					}
					gridCursor += 6;
				}
			} else if (Input.pressed(12)) {
				if (Input.pressed(8)) {
					if (gridCursor % 6 != 0) {
						gridCursor--;
					}
				} else if (gridCursor % 6 != 5) {
					gridCursor++;
				}
				gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
			}
			gridPage = page;
			drawItemPanel(g, 1);
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
		return false;
	}

	// 物品栏：任务道具，只能查看
	private static boolean runKeyItemBag() {
		// Key item sub tab: browse only, with no action on confirm.
		boolean loop = true;
		int page = 0;
		setList(Mate.listScrolls());
		gridCursor = 0;
		fillPage(0);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				loop = false;
			} else if (Input.pressed(3)) {
				if (Input.pressed(1)) {
					if (gridCursor >= 6) {
						if (page == gridCursor / 6) {
							page--;
							fillPage(page);
						}
						gridCursor -= 6;
					}
				} else if (gridCursor < (gridRows - 1) * 6) {
					if (page + 4 - 1 == gridCursor / 6) {
						page++;
						fillPage(page);
					}
					gridCursor += 6;
				}
			} else if (Input.pressed(12)) {
				if (Input.pressed(8)) {
					if (gridCursor % 6 != 0) {
						gridCursor--;
					}
				} else if (gridCursor % 6 != 5) {
					gridCursor++;
				}
				gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
			}
			gridPage = page;
			drawItemPanel(g, 2);
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
		return false;
	}

	// 物品栏：材料，只能出售
	private static boolean runMaterialBag() {
		// Material sub tab: confirm sells the stone under the cursor at factor 4.
		boolean loop = true;
		int page = 0;
		setList(Mate.listStones());
		gridCursor = 0;
		fillPage(0);
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.backPressed()) {
				loop = false;
			} else if (Input.confirmPressed()) {
				short qty;
				if (gridCursor < listItems.length && listItems[gridCursor] != null
						&& (qty = selectQuantity(listItems[gridCursor], 4)) != 0) {
					if (Mate.consumeStone(listItems[gridCursor].id, qty)) {
						Mate.addMoney(price);
						showMessageFlag("\u83b7\u5f97\u94f6\u4e24" + price, false);
						setList(Mate.listStones());
						// The page is kept while the cursor returns to cell 0.
						fillPage(page);
						gridCursor = 0;
					} else {
						showMessageFlag("\u51fa\u552e\u5931\u8d25", false);
					}
				}
			} else if (Input.pressed(3)) {
				if (Input.pressed(1)) {
					if (gridCursor >= 6) {
						if (page == gridCursor / 6) {
							page--;
							fillPage(page);
						}
						gridCursor -= 6;
					}
				} else if (gridCursor < (gridRows - 1) * 6) {
					if (page + 4 - 1 == gridCursor / 6) {
						page++;
						fillPage(page);
					}
					gridCursor += 6;
				}
			} else if (Input.pressed(12)) {
				if (Input.pressed(8)) {
					if (gridCursor % 6 != 0) {
						gridCursor--;
					}
				} else if (gridCursor % 6 != 5) {
					gridCursor++;
				}
				gridCursor = XTools.clamp(gridCursor, 0, 6 * gridRows - 1);
			}
			gridPage = page;
			drawItemPanel(g, 3);
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
		return false;
	}

	// 选择人物，取消返回 -1，否则返回人物编号
	private static int selectCharacter() {
		// Returns the chosen member's attack value rather than the list position, or -1 on back.
		// Up and down wrap.
		boolean loop = true;
		int cur = 0;
		Mate[] mates;
		String[] names = new String[(mates = Game.getParty()).length];
		for (int i = 0; i < names.length; i++) {
			names[i] = mates[i].name;
		}
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.pressed(1)) {
				cur = --cur < 0 ? names.length - 1 : cur;
			} else if (Input.pressed(2)) {
				cur++;
				cur = cur == names.length ? 0 : cur;
			} else if (Input.confirmPressed()) {
				loop = false;
			} else if (Input.backPressed()) {
				return -1;
			}
			Ui.drawPopupMenu(g, null, names, cur, false);
			Game.waitFrame();
		}
		return mates[cur].attack;
	}

	/**
	 * 输入买卖数量（两位数），总价保存在 price
	 * 
	 * @param priceFactor
	 *            大于0时单价为 price / priceFactor，否则为 price * -priceFactor
	 */
	private static short selectQuantity(Item item, int priceFactor) {
		String verb;
		// A maxCount of -1 marks shop stock (buildItemGrid creates items that way) and picks the
		// first label. Otherwise the second label is used and maxCount limits the count.
		if (item.maxCount == -1) {
			verb = "\u8d2d\u4e70";
		} else {
			verb = "\u51fa\u552e";
		}
		boolean loop = true;
		byte tens = 0;
		byte ones = 0;
		// The count is entered as two digits. Left or right switches digits, and up or down change
		// the active one, wrapping between 9 and 0.
		boolean editOnes = true;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			Ui.drawInputBox(g);
			if (Input.confirmPressed()) {
				loop = false;
			} else if (Input.backPressed()) {
				// Back returns 0, which each caller here takes as cancel.
				loop = false;
				ones = 0;
				tens = 0;
			} else if (Input.pressed(1)) {
				if (editOnes) {
					byte next;
					ones = (next = (byte) (ones + 1)) == 10 ? (byte) 0 : next;
					// The limit is checked digit by digit. With maxCount 25 the tens digit stops
					// at 2, while the ones digit can still reach 9.
					if (item.maxCount != -1 && ones > item.maxCount) {
						ones = 0;
					}
				} else {
					byte next;
					tens = (next = (byte) (tens + 1)) == 10 ? (byte) 0 : next;
					// When maxCount is below 10, the tens digit stays 0 and the ones digit jumps
					// to maxCount.
					if (item.maxCount != -1 && tens > item.maxCount / 10) {
						if (item.maxCount >= 10) {
							tens = 0;
						} else {
							tens = 0;
							ones = (byte) item.maxCount;
						}
					}
				}
			} else if (Input.pressed(2)) {
				if (editOnes) {
					byte next;
					ones = (next = (byte) (ones - 1)) < 0 ? (byte) 9 : next;
					if (item.maxCount != -1 && ones > item.maxCount) {
						ones = (byte) item.maxCount;
					}
				} else {
					byte next;
					tens = (next = (byte) (tens - 1)) < 0 ? (byte) 9 : next;
					if (item.maxCount != -1 && tens > item.maxCount / 10) {
						if (item.maxCount >= 10) {
							tens = (byte) (item.maxCount / 10);
						} else {
							tens = 0;
							ones = (byte) item.maxCount;
						}
					}
				}
			} else if (Input.pressed(8) || Input.pressed(4)) {
				editOnes = !editOnes;
			}
			g.drawColorString(verb + "\u5355\u4ef7", 28, 52, 0, 16638353);
			// A positive factor divides the price and any other value multiplies it by the negated
			// factor, in whole numbers. Price 75 with factor 4 gives 18; with -2 it gives 150.
			if (priceFactor > 0) {
				Ui.drawNumber(g, "" + item.price / priceFactor, 30 + (TextUtil.chineseCharWidth << 2), 55, 0);
			} else {
				Ui.drawNumber(g, "" + item.price * -priceFactor, 30 + (TextUtil.chineseCharWidth << 2), 55, 0);
			}
			if (editOnes) {
				Ui.drawArrow(g, 75, 75, 0, 0);
				Ui.drawArrow(g, 75, 75 + TextUtil.lineHeight + 6 + 11, 0, 1);
				Ui.drawArrow(g, 55, 75, 1, 0);
				Ui.drawArrow(g, 55, 75 + TextUtil.lineHeight + 6 + 11, 1, 1);
			} else {
				Ui.drawArrow(g, 55, 75, 0, 0);
				Ui.drawArrow(g, 55, 75 + TextUtil.lineHeight + 6 + 11, 0, 1);
				Ui.drawArrow(g, 75, 75, 1, 0);
				Ui.drawArrow(g, 75, 75 + TextUtil.lineHeight + 6 + 11, 1, 1);
			}
			g.drawString("" + ones, 80, 89, 0);
			g.drawString("" + tens, 60, 89, 0);
			g.drawColorString("\u4e2a", 100, 89, 0, 16638353);
			g.drawColorString(verb + "\u603b\u4ef7", 28, 155 - TextUtil.lineHeight, 0, 16638353);
			if (priceFactor > 0) {
				Ui.drawNumber(g, "" + item.price / priceFactor * (tens * 10 + ones), 30 + (TextUtil.chineseCharWidth << 2),
						158 - TextUtil.lineHeight, 0);
			} else {
				Ui.drawNumber(g, "" + item.price * -priceFactor * (tens * 10 + ones), 30 + (TextUtil.chineseCharWidth << 2),
						158 - TextUtil.lineHeight, 0);
			}
			Game.waitFrame();
		}
		if (priceFactor > 0) {
			// The stored total uses the price of the grid entry under gridCursor; a unit price of
			// 18 and a count of 12 give 216.
			price = listItems[gridCursor].price / priceFactor * (tens * 10 + ones);
		} else {
			price = listItems[gridCursor].price * -priceFactor * (tens * 10 + ones);
		}
		return (short) (tens * 10 + ones);
	}

	/**
	 * 用玄晶强化装备
	 * 
	 * @param crystal
	 *            使用的玄晶
	 * @param source
	 *            原装备
	 * @param result
	 *            强化后的装备
	 */
	private static void runEnhance(Item crystal, Item source, Item result) {
		// Takes a two-digit crystal count, limited by crystal.maxCount, and rolls the upgrade.
		boolean loop = true;
		byte tens = 0;
		byte ones = 0;
		boolean editOnes = true;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawMenuFrame(g);
			if (Input.confirmPressed()) {
				// A count of zero, or one above the crystals held, shows a prompt for a count
				// instead.
				if ((tens != 0 || ones != 0) && tens * 10 + ones <= crystal.maxCount) {
					boolean success;
					// The chance is result.rate percent per crystal, or 50 per crystal for stone
					// 197, tested against randomInt(0, 100). Rate 15 with 3 crystals succeeds when
					// the draw is below 45.
					if (crystal.id != 197) {
						success = XTools.randomInt(0, 100) < result.rate * (tens * 10 + ones);
					} else {
						success = XTools.randomInt(0, 100) < 50 * (tens * 10 + ones);
					}
					if (success) {
						// On success the item is swapped for its upgrade, the crystals are spent,
						// and one more forge is counted for checkAchievements. The grid is then
						// rebuilt from the top.
						Mate.consumeItem(source.id, 1);
						Mate.addItem(result.id, 1);
						Mate.consumeStone(crystal.id, tens * 10 + ones);
						showMessage("\u5f3a\u5316\u6210\u529f", false, null);
						Mate.forgeCount++;
						showComparison(source, result);
						setList(Mate.listItems());
						gridPage = 0;
						fillPage(0);
						gridCursor = 0;
						return;
					}
					// On failure the crystals are spent but the item is kept.
					Mate.consumeStone(crystal.id, tens * 10 + ones);
					showMessage("\u5f3a\u5316\u5931\u8d25", false, null);
					return;
				}
				showMessage("\u8bf7\u8f93\u5165\u7384\u6676\u6570\u91cf", false, null);
			} else if (Input.backPressed()) {
				loop = false;
				ones = 0;
				tens = 0;
			} else if (Input.pressed(1)) {
				if (editOnes) {
					byte next;
					if ((ones = (next = (byte) (ones + 1)) == 10 ? (byte) 0 : next) > crystal.maxCount) {
						ones = 0;
					}
				} else {
					byte next;
					if ((tens = (next = (byte) (tens + 1)) == 10 ? (byte) 0 : next) > crystal.maxCount / 10) {
						if (crystal.maxCount >= 10) {
							tens = 0;
						} else {
							tens = 0;
							ones = (byte) crystal.maxCount;
						}
					}
				}
			} else if (Input.pressed(2)) {
				if (editOnes) {
					byte next;
					if ((ones = (next = (byte) (ones - 1)) < 0 ? (byte) 9 : next) > crystal.maxCount) {
						ones = (byte) crystal.maxCount;
					}
				} else {
					byte next;
					if ((tens = (next = (byte) (tens - 1)) < 0 ? (byte) 9 : next) > crystal.maxCount / 10) {
						if (crystal.maxCount >= 10) {
							tens = (byte) (crystal.maxCount / 10);
						} else {
							tens = 0;
							ones = (byte) crystal.maxCount;
						}
					}
				}
			} else if (Input.pressed(8) || Input.pressed(4)) {
				editOnes = !editOnes;
			}
			drawForgePanel(g);
			Ui.drawInputBox(g);
			g.drawColorString(source.name, 88, 52, 17, 16638353);
			if (editOnes) {
				Ui.drawArrow(g, 95, 75, 0, 0);
				Ui.drawArrow(g, 95, 75 + TextUtil.lineHeight + 6 + 11, 0, 1);
				Ui.drawArrow(g, 75, 75, 1, 0);
				Ui.drawArrow(g, 75, 75 + TextUtil.lineHeight + 6 + 11, 1, 1);
			} else {
				Ui.drawArrow(g, 75, 75, 0, 0);
				Ui.drawArrow(g, 75, 75 + TextUtil.lineHeight + 6 + 11, 0, 1);
				Ui.drawArrow(g, 95, 75, 1, 0);
				Ui.drawArrow(g, 95, 75 + TextUtil.lineHeight + 6 + 11, 1, 1);
			}
			g.drawString(result.name, 10, 89, 0);
			g.drawString("" + ones, 100, 89, 0);
			g.drawString("" + tens, 80, 89, 0);
			g.drawColorString("\u4e2a", 120, 89, 0, 16638353);
			// 成功率
			g.drawColorString("\u6210\u529f\u7387", 58, 155 - TextUtil.lineHeight, 0, 16638353);
			int rate;
			if (crystal.id != 197) {
				rate = result.rate * (tens * 10 + ones);
			} else {
				rate = 50 * (tens * 10 + ones);
			}
			// The displayed chance is capped at 100 even when the count would give more.
			int shown = rate > 100 ? 100 : rate;
			Ui.drawNumber(g, "" + shown, 60 + (TextUtil.chineseCharWidth << 2), 158 - TextUtil.lineHeight, 0);
			Game.waitFrame();
		}
	}

	// 商店：买东西 / 卖东西
	public static void runBuySell(int shopLevel, int priceFactor) {
		// Shop entry point: a buy-or-sell choice, each side with three category tabs that open
		// runTradeGrid.
		boolean loop = true;
		int option = 0;
		String[] subMenu = new String[] { "\u4e70\u4e1c\u897f", "\u5356\u4e1c\u897f" };
		Ui.openMenu();
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawBackground(g);
			Ui.drawMenuFrame(g);
			Ui.drawPopupMenu(g, null, subMenu, option, false);
			if (Input.confirmPressed()) {
				if (option == 0) {
					boolean browsing = true;
					int tab = 0;
					// The buy tabs come from the shop table for shopLevel and use the caller's
					// priceFactor.
					Item[][] grid = buildItemGrid(shopLevel);
					while (browsing) {
						Graphics2 tabsG = Game.getGraphics();
						if (Input.backPressed()) {
							browsing = false;
							menuState = 0;
						} else if (Input.pressed(8)) {
							tab = --tab < 0 ? 2 : tab;
						} else if (Input.pressed(4)) {
							tab = ++tab == 3 ? 0 : tab;
						} else if (Input.confirmPressed()) {
							gridPage = 0;
							setList(grid[tab]);
							fillPage(gridPage);
							runTradeGrid(false, tab, priceFactor);
						}
						Ui.drawBackground(tabsG);
						Ui.drawMenuFrame(tabsG);
						drawTabsThree(tabsG, tab);
						Ui.setCursor(40 + tab * 40, 27);
						Ui.drawCursor(tabsG);
						// The tab preview reloads the category every frame, so changes made in
						// runTradeGrid show on return.
						setList(grid[tab]);
						fillPage(0);
						Ui.drawItemGrid(tabsG, pageItems, -1, 0, 3);
						Ui.drawSoftKeys(tabsG);
						Ui.drawPageIndicator(tabsG);
						Game.waitFrame();
					}
				} else {
					boolean browsing = true;
					int tab = 0;
					while (browsing) {
						Graphics2 tabsG = Game.getGraphics();
						if (Input.backPressed()) {
							browsing = false;
							menuState = 0;
						} else if (Input.pressed(8)) {
							tab = --tab < 0 ? 2 : tab;
						} else if (Input.pressed(4)) {
							tab = ++tab == 3 ? 0 : tab;
						} else if (Input.confirmPressed()) {
							gridPage = 0;
							switch (tab) {
							case 0:
								setList(Mate.listMedicines());
								fillPage(gridPage);
								break;
							case 1:
								setList(Mate.listItems());
								fillPage(gridPage);
								break;
							case 2:
								setList(Mate.listStones());
								fillPage(gridPage);
								break;
							default:
								break;
							}
							// runTradeGrid prices sales with factor 2 on its own selling path.
							runTradeGrid(true, tab, 1);
						}
						Ui.drawBackground(tabsG);
						Ui.drawMenuFrame(tabsG);
						drawTabsThree(tabsG, tab);
						Ui.setCursor(40 + tab * 40, 27);
						Ui.drawCursor(tabsG);
						switch (tab) {
						case 0:
							setList(Mate.listMedicines());
							fillPage(0);
							break;
						case 1:
							setList(Mate.listItems());
							fillPage(0);
							break;
						case 2:
							setList(Mate.listStones());
							fillPage(0);
							break;
						default:
							break;
						}
						Ui.drawItemGrid(tabsG, pageItems, -1, 0, 3);
						Ui.drawSoftKeys(tabsG);
						Ui.drawPageIndicator(tabsG);
						Game.waitFrame();
					}
				}
			} else if (Input.backPressed()) {
				// 返回上一级
				loop = false;
			} else if (Input.pressed(3)) {
				option = moveIndex(option, subMenu.length, true);
			}
			Ui.drawSoftKeys(g);
			Game.waitFrame();
		}
		Ui.closeMenu();
	}

	// 找到装备了该称号的人物
	private static Mate findRoleById(int id) {
		// Returns the first member whose equipSlots[0] equals id, or null if none does.
		Mate[] mates = Game.getParty();
		for (int i = 0; i < mates.length; i++) {
			if (mates[i].equipSlots[0] == id) {
				return mates[i];
			}
		}
		return null;
	}

	// 显示强化前后的对比
	private static byte showComparison(Item source, Item result) {
		// Shows the before and after stats until back or confirm. Callers ignore the constant -1
		// result.
		boolean loop = true;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			if (Input.backPressed() || Input.confirmPressed()) {
				loop = false;
			}
			Ui.drawMenuFrame(g);
			Ui.drawPanel(g);
			Ui.drawCompare(g, source, result);
			Game.waitFrame();
		}
		return -1;
	}

	/**
	 * 制作商店道具列表
	 * 
	 * @param level
	 *            商店等级
	 * @return 每个分类的道具
	 */
	private static Item[][] buildItemGrid(int level) {
		// Builds one array per category of Constants.shopTables[level]. Each item is created with
		// count -1, marking it as shop stock.
		int[][] table;
		Item[][] items = new Item[(table = Constants.shopTables[level]).length][0];
		for (int i = 0; i < items.length; i++) {
			int[] ids = table[i];
			ObjectList list = new ObjectList(ids.length);
			for (int k = 0; k < ids.length; k++) {
				list.add(new Item(ids[k], -1));
			}
			Item[] categoryItems = new Item[list.size()];
			list.copyTo(categoryItems);
			items[i] = categoryItems;
		}
		return items;
	}

	// 按键位：1 上，2 下，4 右，8 左
	private static int moveIndex(int cur, int len, boolean wrap) {
		if (len <= 0) {
			return 0;
		}
		// Up wins when both directions are active, and held repeats count as moves. The result is
		// clamped, so lists driven by it stop at their ends.
		if (!Input.pressed(1) && !Input.repeated(1)) {
			if (Input.pressed(2) || Input.repeated(2)) {
				cur++;
			}
		} else {
			cur--;
		}
		return XTools.clamp(cur, 0, len - 1);
	}

	/**
	 * 初始化列表显示窗口
	 * 
	 * @param dispNum
	 *            窗口可显示的条数
	 * @param arrLen
	 *            列表长度，0 时清空窗口
	 */
	private static void initWindow(int dispNum, int arrLen) {
		if (arrLen != 0) {
			windowStart = 0;
			// windowEnd is the smaller of arrLen and dispNum, minus one; dispNum 4 with arrLen 2
			// gives 1.
			windowEnd = arrLen < dispNum ? arrLen - 1 : dispNum - 1;
			windowIndex = 0;
			windowSize = dispNum;
			return;
		}
		windowStart = 0;
		windowEnd = 0;
		windowIndex = 0;
		windowSize = 0;
	}

	// 取出窗口内的条目，并更新 windowIndex
	private static Object[] windowSlice(int selected, Object[] items) {
		// Copies windowStart..windowEnd into an array of windowSize, leaving null slots when the
		// list is shorter. Records the selected entry's offset; start 3, end 6 and selected 5 give
		// windowIndex 2.
		if (windowSize == 0) {
			return new Object[0];
		}
		windowIndex = 0;
		Object[] result = new Object[windowSize];
		int src = windowStart;
		int cnt = 0;
		while (src <= windowEnd) {
			if (src == selected) {
				windowIndex = cnt;
			}
			result[cnt] = items[src];
			src++;
			cnt++;
		}
		return result;
	}

	private static void scrollWindow(int selected) {
		if (windowSize == 0) {
			return;
		}
		// The window moves one row, only in the direction of this frame's key and only when the
		// selection has left it.
		if (Input.pressed(1) && selected < windowStart) {
			windowStart--;
			windowEnd--;
		}
		if (Input.pressed(2) && selected > windowEnd) {
			windowStart++;
			windowEnd++;
		}
	}

	// 逐格显示关卡图片
	public static void showLevelGrid(int level) {
		// Reveals picture x_level.png cell by cell, five cells down each column, with four columns
		// placed right to left. Then it waits for any key.
		boolean loop = true;
		Image2 picture = Image2.load("/x_" + level + ".png");
		int row = 0;
		int col = 0;
		int tick = 0;
		boolean waiting = false;
		int stepAdjust = 0;
		int offsetY = 0;
		int margin = 0;
		// Vertical pitch is 50 + stepAdjust: 35 on 176, 45 on 320, 65 on 360 and 50 otherwise. 176
		// and 320 are also shifted up 20 pixels.
		if (Input.screenWidth() == 176) {
			stepAdjust = -15;
			offsetY = -20;
			margin = 151;
		} else if (Input.screenWidth() == 320) {
			stepAdjust = -5;
			offsetY = -20;
			margin = 39;
		} else if (Input.screenWidth() == 360) {
			stepAdjust = 15;
			margin = 70;
		}
		while (loop) {
			Graphics2 g = Game.getGraphics();
			Ui.drawBackground(g);
			g.fillRect(0, 0, Input.screenWidth(), 10, 0);
			for (int i = 0; i < row; i++) {
				for (int k = 0; k < 5; k++) {
					// Screen width / 240 is whole-number division, so the first column's x is 151
					// on 176, 180 on 240, 219 on 320 and 250 on 360. Each following column sits 50
					// pixels further left.
					g.drawCell(picture, 4, 5, i, k, false, false, 180 * (Input.screenWidth() / 240) - i * 50 + margin,
							40 + (stepAdjust + 50) * k + offsetY, 0);
				}
			}
			for (int k = 0; k < col + 1; k++) {
				g.drawCell(picture, 4, 5, row, k, false, false, 180 * (Input.screenWidth() / 240) - row * 50 + margin,
						40 + (stepAdjust + 50) * k + offsetY, 0);
			}

			// A new cell appears every six frames. After the fourth column, row is pinned at 3 and
			// col at 4, so all twenty cells stay drawn while waiting.
			if (++tick > 5) {
				tick = 0;
				if (++col == 5) {
					col = 0;
					if (++row == 4) {
						row = 3;
						col = 4;
						waiting = true;
					}
				}
			}

			g.fillRect(0, Input.screenHeight() - 10, Input.screenWidth(), 10, 0);
			if (waiting) {
				g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", Input.screenWidth() / 2,
						Input.screenHeight() - 5, 33, 16777215, 0);
				if (Input.anyKeyPressed()) {
					loop = false;
				}
			}
			Game.waitFrame();
		}
	}

	// 横向滚动的标题背景
	private static void drawTitleBar(Graphics2 g, Image2 logo) {
		// Tiles the logo three times, four times at width 320 and five at 360, offset by scrollX.
		g.clearScreen(0);
		g.drawImage(logo, scrollX, 0, 20);
		g.drawImage(logo, logo.getWidth() + scrollX, 0, 20);
		g.drawImage(logo, (logo.getWidth() << 1) + scrollX, 0, 20);
		if (Input.screenWidth() == 320) {
			g.drawImage(logo, logo.getWidth() * 3 + scrollX, 0, 20);
		} else if (Input.screenWidth() == 360) {
			g.drawImage(logo, logo.getWidth() * 3 + scrollX, 0, 20);
			g.drawImage(logo, (logo.getWidth() << 2) + scrollX, 0, 20);
		}
		// With an image width of 100, scrollX goes 0, -20, ..., -100, then -120, which passes the
		// width and becomes -20.
		if (-(scrollX -= 20) > logo.getWidth()) {
			scrollX += logo.getWidth();
		}
	}

	public static void drawTitleScreen(Graphics2 g, Image2[] imgs) {
		// Same scrolling strip, clipped to its own height, plus the title and the mirrored side
		// images. It shares scrollX with drawTitleBar.
		int[] clip = g.clip(0, 0, Input.screenWidth(), imgs[0].getHeight());
		g.drawImage(imgs[0], scrollX, 0, 20);
		g.drawImage(imgs[0], imgs[0].getWidth() + scrollX, 0, 20);
		g.drawImage(imgs[0], (imgs[0].getWidth() << 1) + scrollX, 0, 20);
		if (Input.screenWidth() == 320) {
			g.drawImage(imgs[0], imgs[0].getWidth() * 3 + scrollX, 0, 20);
		} else if (Input.screenWidth() == 360) {
			g.drawImage(imgs[0], imgs[0].getWidth() * 3 + scrollX, 0, 20);
			g.drawImage(imgs[0], (imgs[0].getWidth() << 2) + scrollX, 0, 20);
		}
		if (-(scrollX -= 20) > imgs[0].getWidth()) {
			scrollX += imgs[0].getWidth();
		}
		g.drawImage(imgs[2], Input.screenWidth() / 2 + 10, -20, 17);
		g.drawImage(imgs[4], 0, 0, 20);
		g.drawImageFlipped(imgs[4], true, false, Input.screenWidth(), 0, 24);
		g.restoreClip(clip);
	}

	// 片头动画，分四段
	public static void runIntroAnimation(Image2[] imgs) {
		// 第一段：人物滑入后回弹
		boolean loop = true;
		// Four phases run one after another, each its own frame loop.
		boolean returning = false;
		int slideX = 0;
		int step = 0;
		while (loop) {
			Graphics2 g = Game.getGraphics();
			drawTitleBar(g, imgs[0]);
			g.drawImage(imgs[1], slideX, 0, 24);
			// slideX is the right edge (anchor 24 matches MIDP's TOP|RIGHT). It grows 0, 10, 30,
			// 60, 100, 150, 210, 280; then the bounce pulls it back 80 to 200, and the phase ends
			// three frames later.
			if (slideX < 220 && !returning) {
				slideX += step * 10;
			} else if (!returning) {
				returning = true;
				step = 0;
			}
			if (returning) {
				if (step == 0) {
					slideX -= 80;
				}
				if (step == 3) {
					loop = false;
				}
			}
			step++;
			Game.waitFrame();
		}

		// 第二段：两侧图片展开
		boolean spreading = true;
		int spread = 0;
		int spreadStep = 0;
		while (spreading) {
			Graphics2 g = Game.getGraphics();
			int[] clip = g.clip(0, 0, Input.screenWidth(), imgs[0].getHeight());
			drawTitleBar(g, imgs[0]);
			g.drawImage(imgs[1], Input.screenWidth() / 2, 0, 17);
			g.drawImage(imgs[3], -spread / 2, imgs[0].getHeight() + spread, 36);
			g.drawImageFlipped(imgs[3], true, false, Input.screenWidth() + spread / 2, imgs[0].getHeight() + spread, 40);
			// spread takes 0, 10, ..., 100 and the phase ends on the frame after it reaches 100.
			// The side images move outward and down by spread.
			if (spread < 100) {
				spread = spreadStep * 10;
			} else {
				spreading = false;
			}
			spreadStep++;
			g.restoreClip(clip);
			Game.waitFrame();
		}

		// 第三段：闪烁
		boolean blinking = true;
		int frame = 0;
		while (blinking) {
			Graphics2 g = Game.getGraphics();
			int[] clip = g.clip(0, 0, Input.screenWidth(), imgs[0].getHeight());
			drawTitleBar(g, imgs[0]);
			g.drawImage(imgs[1], Input.screenWidth() / 2, 0, 17);
			g.drawImage(imgs[3], -50, imgs[0].getHeight() + 100, 36);
			g.drawImageFlipped(imgs[3], true, false, Input.screenWidth() + 50, imgs[0].getHeight() + 100, 40);
			// Eleven frames, with the side art drawn on even frames.
			if (frame % 2 == 0) {
				g.drawImage(imgs[4], 0, 0, 20);
				g.drawImageFlipped(imgs[4], true, false, Input.screenWidth(), 0, 24);
			}
			if (++frame > 10) {
				blinking = false;
			}
			g.restoreClip(clip);
			Game.waitFrame();
		}

		// 第四段：标题上下移动，stage 为负时等待
		boolean moving = true;
		int titleY = 0;
		// Negative stages -3, -1 and -2 are ten-frame pauses before stages 0, 1 and 2. Stage 0
		// scrolls the title up until its bottom meets the strip's bottom, 1 scrolls it back to 0,
		// 2 scrolls up again but stops 60 pixels short, and 3 blinks the side art, then ends.
		int stage = -3;
		int timer = 0;
		while (moving) {
			Graphics2 g = Game.getGraphics();
			int[] clip = g.clip(0, 0, Input.screenWidth(), imgs[0].getHeight());
			drawTitleBar(g, imgs[0]);
			g.drawImage(imgs[2], Input.screenWidth() / 2 + 10, titleY, 17);
			if (stage != 3) {
				g.drawImage(imgs[4], 0, 0, 20);
				g.drawImageFlipped(imgs[4], true, false, Input.screenWidth(), 0, 24);
			}
			if (stage == 0) {
				// Moves 10 pixels per frame while more than 10 remain, then snaps to the end
				// position.
				if (-titleY < imgs[2].getHeight() - imgs[0].getHeight() - 10) {
					titleY -= 10;
				} else {
					titleY = -(imgs[2].getHeight() - imgs[0].getHeight());
					stage = -1;
				}
			}
			// Each pause counts timer up to 11 before moving on, then resets it.
			if (stage == -1 && ++timer > 10) {
				timer = 0;
				stage = 1;
			}
			if (stage == -2 && ++timer > 10) {
				timer = 0;
				stage = 2;
			}
			if (stage == -3 && ++timer > 10) {
				timer = 0;
				stage = 0;
			}
			if (stage == 1) {
				if (titleY < -20) {
					titleY += 10;
				} else {
					titleY = 0;
					stage = -2;
				}
			}
			if (stage == 2) {
				if (-titleY < imgs[2].getHeight() - imgs[0].getHeight() - 70) {
					titleY -= 10;
				} else {
					titleY = -(imgs[2].getHeight() - imgs[0].getHeight()) + 60;
					stage = 3;
				}
			}
			if (stage == 3) {
				timer++;
				if (timer % 2 == 0) {
					g.drawImage(imgs[4], 0, 0, 20);
					g.drawImageFlipped(imgs[4], true, false, Input.screenWidth(), 0, 24);
				}
				if (timer > 10) {
					moving = false;
				}
			}
			g.restoreClip(clip);
			Game.waitFrame();
		}
	}

	/**
	 * Awards each achievement whose threshold is met and whose flag is not yet set, showing one
	 * message per award; setting the flag means each award shows only once. If nothing is new, a
	 * single message says so.
	 */
	public static void checkAchievements() {
		boolean gotAny = false;
		// Row 0 follows Mate.affection at thresholds 1, 30, 100, 200 and 500.
		if (Mate.affection > 0 && !Mate.achievements[0][0]) {
			showMessage("\u83b7\u5f97\u6e05\u4ea4\u7d20\u53cb\u6210\u5c31", true, null);
			Mate.achievements[0][0] = true;
			gotAny = true;
		}
		if (Mate.affection >= 30 && !Mate.achievements[0][1]) {
			showMessage("\u83b7\u5f97\u91cd\u60c5\u91cd\u4e49\u6210\u5c31", true, null);
			Mate.achievements[0][1] = true;
			gotAny = true;
		}
		if (Mate.affection >= 100 && !Mate.achievements[0][2]) {
			showMessage("\u83b7\u5f97\u809d\u80c6\u76f8\u7167\u6210\u5c31", true, null);
			Mate.achievements[0][2] = true;
			gotAny = true;
		}
		if (Mate.affection >= 200 && !Mate.achievements[0][3]) {
			showMessage("\u83b7\u5f97\u4eb2\u5bc6\u65e0\u95f4\u6210\u5c31", true, null);
			Mate.achievements[0][3] = true;
			gotAny = true;
		}
		if (Mate.affection >= 500 && !Mate.achievements[0][4]) {
			showMessage("\u83b7\u5f97\u751f\u6b7b\u4e0d\u79bb\u6210\u5c31", true, null);
			Mate.achievements[0][4] = true;
			gotAny = true;
		}
		// Row 1, entries 0 to 4, follows luckLevel 1 to 5 as set by the betting screens.
		if (Mate.luckLevel > 0 && !Mate.achievements[1][0]) {
			showMessage("\u83b7\u5f97\u597d\u8fd0\u6210\u5c31", true, null);
			Mate.achievements[1][0] = true;
			gotAny = true;
		}
		if (Mate.luckLevel >= 2 && !Mate.achievements[1][1]) {
			showMessage("\u83b7\u5f97\u72d7\u5c4e\u8fd0\u6210\u5c31", true, null);
			Mate.achievements[1][1] = true;
			gotAny = true;
		}
		if (Mate.luckLevel >= 3 && !Mate.achievements[1][2]) {
			showMessage("\u83b7\u5f97\u9f50\u5929\u9e3f\u8fd0\u6210\u5c31", true, null);
			Mate.achievements[1][2] = true;
			gotAny = true;
		}
		if (Mate.luckLevel >= 4 && !Mate.achievements[1][3]) {
			showMessage("\u83b7\u5f97\u5929\u4e0b\u65e0\u53cc\u6210\u5c31", true, null);
			Mate.achievements[1][3] = true;
			gotAny = true;
		}
		if (Mate.luckLevel >= 5 && !Mate.achievements[1][4]) {
			showMessage("\u83b7\u5f97\u8d4c\u5723\u6210\u5c31", true, null);
			Mate.achievements[1][4] = true;
			gotAny = true;
		}
		// 已完成的支线任务数
		byte sideQuestsDone = 0;
		// Side quests are Settings.vars 9 to 18, and a value of 2 or more counts as done. 1, 3, 5,
		// 7 and 10 done quests fill row 2.
		for (int i = 0; i < 10; i++) {
			if (Settings.vars[i + 9] >= 2) {
				sideQuestsDone++;
			}
		}
		if (sideQuestsDone > 0 && !Mate.achievements[2][0]) {
			showMessage("\u83b7\u5f97\u62d4\u5200\u76f8\u52a9\u6210\u5c31", true, null);
			Mate.achievements[2][0] = true;
			gotAny = true;
		}
		if (sideQuestsDone >= 3 && !Mate.achievements[2][1]) {
			showMessage("\u83b7\u5f97\u89c1\u4e49\u52c7\u4e3a\u6210\u5c31", true, null);
			Mate.achievements[2][1] = true;
			gotAny = true;
		}
		if (sideQuestsDone >= 5 && !Mate.achievements[2][2]) {
			showMessage("\u83b7\u5f97\u4e49\u4e0d\u5bb9\u8f9e\u6210\u5c31", true, null);
			Mate.achievements[2][2] = true;
			gotAny = true;
		}
		if (sideQuestsDone >= 7 && !Mate.achievements[2][3]) {
			showMessage("\u83b7\u5f97\u597d\u8fd0\u6210\u5c31", true, null);
			Mate.achievements[2][3] = true;
			gotAny = true;
		}
		if (sideQuestsDone >= 10 && !Mate.achievements[2][4]) {
			showMessage("\u83b7\u5f97\u6551\u4e16\u82f1\u96c4\u6210\u5c31", true, null);
			Mate.achievements[2][4] = true;
			gotAny = true;
		}
		// Row 3 follows gold at 5000, 7000, 10000, 50000 and 90000.
		if (Mate.gold >= 5000 && !Mate.achievements[3][0]) {
			showMessage("\u83b7\u5f97\u5c0f\u9614\u5c11\u6210\u5c31", true, null);
			Mate.achievements[3][0] = true;
			gotAny = true;
		}
		if (Mate.gold >= 7000 && !Mate.achievements[3][1]) {
			showMessage("\u83b7\u5f97\u5c0f\u5bcc\u8c6a\u6210\u5c31", true, null);
			Mate.achievements[3][1] = true;
			gotAny = true;
		}
		if (Mate.gold >= 10000 && !Mate.achievements[3][2]) {
			showMessage("\u83b7\u5f97\u4e07\u5143\u6237\u6210\u5c31", true, null);
			Mate.achievements[3][2] = true;
			gotAny = true;
		}
		if (Mate.gold >= 50000 && !Mate.achievements[3][3]) {
			showMessage("\u83b7\u5f97\u5927\u5bcc\u8c6a\u6210\u5c31", true, null);
			Mate.achievements[3][3] = true;
			gotAny = true;
		}
		if (Mate.gold >= 90000 && !Mate.achievements[3][4]) {
			showMessage("\u83b7\u5f97\u767e\u4e07\u5bcc\u8c6a\u6210\u5c31", true, null);
			Mate.achievements[3][4] = true;
			gotAny = true;
		}
		// Row 1, entries 5 to 7, follows forgeCount at 1, 20 and 50; runEnhance raises the count
		// by one on each successful forge.
		if (Mate.forgeCount > 0 && !Mate.achievements[1][5]) {
			showMessage("\u83b7\u5f97\u5f3a\u5316\u5927\u5e08\u6210\u5c31", true, null);
			Mate.achievements[1][5] = true;
			gotAny = true;
		}
		if (Mate.forgeCount >= 20 && !Mate.achievements[1][6]) {
			showMessage("\u83b7\u5f97\u5f3a\u5316\u81f3\u5c0a\u6210\u5c31", true, null);
			Mate.achievements[1][6] = true;
			gotAny = true;
		}
		if (Mate.forgeCount >= 50 && !Mate.achievements[1][7]) {
			showMessage("\u83b7\u5f97\u5f3a\u5316\u5929\u5c0a\u6210\u5c31", true, null);
			Mate.achievements[1][7] = true;
			gotAny = true;
		}
		if (!gotAny) {
			showMessage("\u76ee\u524d\u672a\u83b7\u5f97\u4efb\u4f55\u65b0\u6210\u5c31", true, null);
		}
	}
}
