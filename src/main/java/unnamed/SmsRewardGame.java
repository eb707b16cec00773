/*
 * Sells in-game rewards through premium text messages and keeps track of what has been paid and
 * unlocked. Each reward index selects a description in rewardTexts, a total cost in smsCosts and a
 * per-message amount in segmentSizes. sendSms repeatedly shows a consent screen through runMenu
 * and sends one message per confirmation through sendTextMessage, adding to sentCounts. Once the
 * total is reached it calls grantReward and resets the running amount. sentCounts and unlockFlags
 * are loaded by the constructor and written back to the "r3_zq" record store after every
 * successful message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsRewardGame {
	
	private static String[] rewardTexts = {
		"张子龙为何会想到吴佩儿衣衫褴褛的场景？在吴佩儿身上究竟发生了什么事情？立即开启全部关卡。并附送永久飞行道具乾坤大挪移飞盘；10000银两；15块超级强化玄晶。",
		"开启全部关卡，并送白银礼包一份，包含：5000银两、5块超级玄晶！",
		
		"开启全部关卡，并送超级白金大礼包一份。包含：10000银两、15块玄晶、乾坤大挪移飞盘道具、经验四倍！",
		"立即获得10000银两，额外附送5个超级强化玄晶。",
		
		"立即获得乾坤大挪移飞盘道具！",
		"立即获得连升3级！并额外赠1000银两！",
		"立即获得经验四倍！并额外赠送连升3级！",
	
		"立即获得四件神器，让你叱咤战场，雄霸天下！|武器：无双（张子龙专用）；攻击+3500。|武器：银狐（吴佩儿专用）；攻击+3500。|武器：双煞（脱脱专用）；攻击+3500。|武器：星辰（桂岚专用）；攻击+3500。",
		"立即获得无双（1级）神器；攻击+3500（张子龙用）！让你叱咤战场，雄霸天下！",
		"立即获得银狐（1级）神器；攻击+3500（吴佩儿用）！让你叱咤战场，雄霸天下！",
		"立即获得双煞（1级）神器；攻击+3500（脱脱用）！让你叱咤战场，雄霸天下！",
		"立即获得星辰（1级）神器；攻击+3500（桂岚用）！让你叱咤战场，雄霸天下！",
		"立即释放秒怪必杀，让你轻松度过难关！",
		
		"立即复活，且满血满魔。并送5个熏肉炒饭；5个牛鞭汤；2个小回魂丹。",
		"立即获得50个超级玄晶！并额外赠1000银两！"
	};
	
	/**
	 * Total cost per reward, aligned by index with rewardTexts; each of the 15 entries divided by
	 * its segmentSizes entry gives the number of messages needed, e.g. 4 / 2 = 2 for reward 0.
	 */
	private final int[] smsCosts = {
		4, 6, 8, 2, 2, 2, 2, 4, 2, 2, 2, 2, 2, 2, 2
	};
	private final int[] segmentSizes = {
			2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
	};
	
	/**
	 * Persistent on/off switches, nonzero meaning unlocked; grantReward only ever sets entries 0,
	 * 4 and 6.
	 */
	private int[] unlockFlags = new int[20];
	
	private int[] thresholds = { 31, Integer.MAX_VALUE };
	private int unusedCounter = 0;
	
	// amount already paid per reward, in the same units as smsCosts
	private int[] sentCounts = new int[20];

	public SmsRewardGame() {
		// Runs before any purchase so that partly paid rewards and earlier unlocks survive a
		// restart.
		loadProgress();
	}

	public boolean isEnabled() {
		return true;
	}

	public String getAppInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("《");
		sb.append(UrlLauncher.getAppProperty2("MIDlet-Name"));
		sb.append("》");
		sb.append("|");
		sb.append("示例游戏工作室|客服电话：000-00000001|客服邮箱：service@mail.example");
		return sb.toString();
	}

	public int[] getMenuIndexes() {
		return new int[] {
			0,
			1,
			2,
			3,
			4,
			5
		};
	}

	public boolean isLocked(int index) {
		return false;
	}

	/**
	 * Because isEnabled always returns true, this reduces to unlockFlags[index] != 0; the index
	 * must be below 20.
	 */
	public boolean isUnlocked(int index) {
		return isEnabled() ? (unlockFlags[index] == 0 ? false : true) : true;
	}

	public static boolean isLicensed() {
		return Game.showAll;
	}

	/**
	 * Applies the reward for one index and announces each part with a notice; an index outside 0
	 * to 14 matches no case and grants nothing.
	 */
	private void grantReward(int index) {
		switch (index) {
		case 0:
			unlockFlags[0] = 1;
			MenuScreen.showNotice("已经开启全部关卡");
			unlockFlags[4] = 1;
			MenuScreen.showNotice("获得神盘飞行");
			Mate.addMoney(10000);
			MenuScreen.showNotice("获赠10000银两");
			Mate.addItemByType((short) 197, (short) 15);
			MenuScreen.showNotice("获赠15个超级玄晶");
			break;

		case 1:
			unlockFlags[0] = 1;
			MenuScreen.showNotice("已经开启全部关卡");
			Mate.addMoney(5000);
			MenuScreen.showNotice("获赠5000银两");
			Mate.addItemByType((short) 197, (short) 5);
			MenuScreen.showNotice("获赠5个超级玄晶");
			break;

		case 2:
			unlockFlags[0] = 1;
			unlockFlags[4] = 1;
			unlockFlags[6] = 1;
			Mate.addMoney(10000);
			MenuScreen.showNotice("获赠10000银两");
			Mate.addItemByType((short) 197, (short) 15);
			MenuScreen.showNotice("获赠15个超级玄晶");
			MenuScreen.showNotice("获得神盘飞行");
			MenuScreen.showNotice("获得四倍经验");
			break;

		case 3:
			Mate.addMoney(10000);
			MenuScreen.showNotice("获赠10000银两");
			Mate.addItemByType((short) 197, (short) 5);
			MenuScreen.showNotice("获赠5个超级玄晶");
			break;

		case 4:
			unlockFlags[4] = 1;
			MenuScreen.showNotice("获得神盘飞行");
			break;

		case 5:
			Mate[] players = Game.getParty();
			StringBuffer sb = new StringBuffer();

			for (int j = 0; j < players.length; j++) {
				// Each member gets three gainLevels calls with a value counting up from its dodge
				// field, e.g. dodge 10 gives calls with 11, 12 and 13.
				int levelsToGain = players[j].dodge;
				for (int i = 0; i < 3; i++) {
					sb.append(((Fighter) players[j]).name);
					sb.append("等级提升至" + (++levelsToGain) + "级|");
					players[j].gainLevels(levelsToGain, sb);
				}
			}

			MenuScreen.showDialogSimple(null, null, sb.toString());
			Mate.addMoney(1000);
			MenuScreen.showNotice("获赠1000银两");
			break;

		case 6:
			unlockFlags[6] = 1;
			MenuScreen.showNotice("获得四倍经验");
			players = Game.getParty();
			sb = new StringBuffer();

			for (int i = 0; i < players.length; i++) {
				int levelsToGain = players[i].dodge;
				for (int i2 = 0; i2 < 3; i2++) {
					sb.append(((Fighter) players[i]).name);
					sb.append("等级提升至" + (++levelsToGain) + "级|");
					players[i].gainLevels(levelsToGain, sb);
				}
			}

			MenuScreen.showDialogSimple(null, null, sb.toString());
			break;

		case 7:
			Mate.addItem((short) 23, 1);
			Mate.addItem((short) 46, 1);
			Mate.addItem((short) 69, 1);
			Mate.addItem((short) 92, 1);
			MenuScreen.showNotice("获得了全部神器");
			break;

		case 8:
			Mate.addItem((short) 19, 1);
			MenuScreen.showNotice("获得了无双1级");
			break;

		case 9:
			Mate.addItem((short) 42, 1);
			MenuScreen.showNotice("获得了银狐1级");
			break;

		case 10:
			Mate.addItem((short) 65, 1);
			MenuScreen.showNotice("获得了双煞1级");
			break;

		case 11:
			Mate.addItem((short) 88, 1);
			MenuScreen.showNotice("获得了星辰1级");
			break;

		case 12:
			MenuScreen.showNotice("秒杀全部敌人");
			break;
			
		case 13:
			Mate.addMedicine((short) 183, (short) 5);
			MenuScreen.showNotice("获赠5个熏肉炒饭");
			Mate.addMedicine((short) 187, (short) 5);
			MenuScreen.showNotice("获赠5个牛鞭汤");
			Mate.addMedicine((short) 192, (short) 2);
			MenuScreen.showNotice("获赠2个小还魂丹");
			break;

		case 14:
			Mate.addStone((short) 197, (short) 50);
			MenuScreen.showNotice("获赠50个超级玄晶");
			Mate.addMoney(1000);
			MenuScreen.showNotice("获赠1000银两");
			break;
		}
	}

	/**
	 * Returns true only when this call completed the full cost and granted the reward; a message
	 * that pays only part of the cost still returns false.
	 */
	public final boolean sendSms(int index) {
		boolean sent = false;
		// Indexes 0, 1 and 2 are the success, send-failure and cancel notices.
		String[] replies = { "发送成功，请及时存档", "发送失败", "发送取消" };
		// keeps asking until the full cost is paid, sending fails or the user cancels
		boolean ok = true;
		while (ok) {
			StringBuffer sb = new StringBuffer();

			// Picks the prompt text: a single-message reward, the first of several messages, or a
			// progress line. For reward 0 (cost 4, step 2), the first pass asks for 2 messages
			// and, after one success, the next pass reports 1 sent and 1 left.
			if (smsCosts[index] / segmentSizes[index] == 1) {
				sb.append(rewardTexts[index]);
				sb.append("|");
				sb.append("您将选择使用由示例服务商提供的开心乐园业务，信息费2元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：000-00000000");
			} else if (sentCounts[index] / segmentSizes[index] == 0) {
				sb.append(rewardTexts[index]);
				sb.append("|资费");
				sb.append(smsCosts[index]);
				sb.append("元，需发送");
				sb.append(smsCosts[index] / segmentSizes[index]);
				sb.append("条扣费短信。请点击点播第1条。");
				sb.append("|");
				sb.append("您将选择使用由示例服务商提供的开心乐园业务，信息费2元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：000-00000000");
			} else {
				sb.append("你已成功发送");
				sb.append(sentCounts[index] / segmentSizes[index]);
				sb.append("条，还需发送");
				sb.append((smsCosts[index] - sentCounts[index]) / segmentSizes[index]);
				sb.append("条。");
				sb.append("|");
				sb.append("您将选择使用由示例服务商提供的开心乐园业务，信息费2元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：000-00000000");
			}

			boolean user_allow = runMenu(sb.toString());
			if (user_allow) {
				// Input stays disabled while the blocking send runs, so key presses cannot reach
				// the game during it; it is enabled again before the result is handled.
				Input.setInputEnabled(false);
				if (Input.isCanvasShown()) {
					Graphics2 g = Game.getGraphics();
					g.clearScreen(0);
					g.drawCenteredText("短信发送中...", 0xffffff);
					Game.waitFrame();
				} else {
					Input.showStatusText("短信发送中..", 0xffffff, 0);
					Input.flush();
				}

				if (UrlLauncher.isAppActive()) {
					Input.setPaused(false);
				}

				sb = new StringBuffer();
				sb.append("M08 ");
				sb.append(UrlLauncher.getAppProperty2("CID"));
				sb.append(" 03 44");

				String[] smsInfo = {
                    sb.toString(),
					"106000000"
				};

				// The payload combines fixed text with the application's CID property.
				sent = sendTextMessage(smsInfo[0], smsInfo[1], 1);

				if (UrlLauncher.isAppActive()) {
					Input.setPaused(true);
				}
				if (!Input.isCanvasShown()) {
					Input.showStatusText(null, 0xffffff, 0);
					Input.flush();
				}
				
				Input.setInputEnabled(true);

				if (sent) {
					// Adds one message's worth to the running total, then grants the reward once
					// the total reaches the cost. Subtracting the cost, rather than zeroing, keeps
					// any surplus for the next purchase.
					sentCounts[index] += segmentSizes[index];
					if (sentCounts[index] >= smsCosts[index]) {
						grantReward(index);
						sentCounts[index] -= smsCosts[index];
						sent = true;
						ok = false;
					} else {
						sent = false;
					}
					
					// Saved after every successful message, so a later failure or cancel still
					// leaves the partial payment on record and the next call resumes with the
					// progress prompt.
					saveProgress();	
				} else {
					MenuScreen.showNotice(replies[1]);
					ok = false;
				}
			} else {
				MenuScreen.showNotice(replies[2]);
				ok = false;
			}
			Input.clearKeys();
		}

		if (sent) {
			MenuScreen.showNotice(replies[0]);
		}
		
		Input.clearKeys();
		return sent;
	}
	
	public final void saveProgress() {
		saveRecord("r3_zq", 1);
	}
	
	/**
	 * Reads one record with a length-prefixed int list for sentCounts followed by one for
	 * unlockFlags. An empty store is first filled with the current zero values. Any exception is
	 * printed, and values read before it stay in place.
	 */
	public final void loadProgress() {
		String recordName = "r3_zq";
		try {
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				saveRecord(recordName, 1);
			} else {
				byte[] rawRecord = store.getRecord(1);
				store.closeRecordStore();

				ByteArrayInputStream bais = new ByteArrayInputStream(rawRecord);
				
				DataInputStream dis = new DataInputStream(bais);
				int len = dis.readInt();
				for (int i = 0; i < len; i++) {
					sentCounts[i] = dis.readInt();
				}
				
				len = dis.readInt();
				for (int i = 0; i < len; i++) {
					unlockFlags[i] = dis.readInt();
				}
				
				dis.close();
				bais.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes the same layout that loadProgress reads. The record is overwritten at recordId when
	 * one exists; otherwise it is added, which in RMS gives it the first id, 1.
	 */
	private void saveRecord(String recordName, int recordId) {
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeInt(sentCounts.length);
			for (int i = 0; i < sentCounts.length; i++) {
				dos.writeInt(sentCounts[i]);
			}
			
			dos.writeInt(unlockFlags.length);
			for (int i = 0; i < unlockFlags.length; i++) {
				dos.writeInt(unlockFlags[i]);
			}
			
			byte[] rawRecord = baos.toByteArray();
			
			dos.close();
			baos.close();
			
			RecordStore store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(recordId, rawRecord, 0, rawRecord.length);
			} else {
				store.addRecord(rawRecord, 0, rawRecord.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the '|'-separated text wrapped to the screen width and blocks frame by frame until a
	 * soft key is pressed. It returns true for the left key and false for the right key.
	 */
	private static boolean runMenu(String content) {
		Image2 background = Image2.load("/jb.png");
		
		int width = Input.screenWidth();
		// The text area starts 28 pixels down and leaves 30 pixels at the bottom for the soft-key
		// labels.
		int height = Input.screenHeight() - 28 - 30;
		
		String[] contentLines = XTools.wrapText(content, '|', Input.screenWidth() - 15);
		int lineHeight = XFont.getInstance().getLineHeight() + 3;

		int top = 28;
		
		boolean ok = true;
		boolean agreed = false;
		
		while(ok) {
			Graphics2 g = Game.getGraphics();

			// Key 1 scrolls the text down by 10 pixels, never past the resting position top = 28.
			if (Input.pressed(1)) {
				if (top + 10 < 28) {
					top += 10;
				} else {
					top = 28;
				}
			} else if (Input.pressed(2)) {
				if (contentLines.length > 5) {
					// lowest scroll position that still shows the last five lines
					int bottom = -lineHeight * contentLines.length + 28 + lineHeight * 5;
					if (top - 10 > bottom) {
						top -= 10;
					} else {
						top = bottom;
					}
				}
			} else if (Input.isRightSoftPressed()) {
				ok = false;
				agreed = false;
			} else if (Input.isLeftSoftPressed()) {
				ok = false;
				agreed = true;
			}
			
			g.drawImage(background, 0, 0, 0);
			// The second copy is drawn flipped vertically below the first, filling the screen
			// beneath the image.
			g.drawImageFlipped(background, false, true, 0, background.getHeight(), 0);
			
			g.setColor(0);
			int[] clip = g.clip(0, 28, width,height);
			for (int i = 0; i < contentLines.length; i++) {
				int y = top + i * lineHeight;
				
				// Only lines within one line height of the visible screen are drawn; the clip set
				// above trims them to the text area.
				if (y > - g.getFont().getLineHeight() && y < Input.screenHeight() + g.getFont().getLineHeight()) {
					g.drawString(contentLines[i], 7, y, 20);
				}
			}
			// reset clip again
			g.restoreClip(clip);
			
			g.setColor(0);
			g.drawString("点播", 5, Input.screenHeight() - XFont.getInstance().getLineHeight() - 5, 0, 0, 0xffffff);
			g.drawString("返回", Input.screenWidth() - 2 * TextUtil.chineseCharWidth - 5, Input.screenHeight() - XFont.getInstance().getLineHeight() - 5, 0, 0, 0xffffff);

			Game.waitFrame();
		}
		
		return agreed;
	}

	private static boolean sendTextMessage(String content, String destPort,
			int notifyRecipient) {
		boolean sentOut = false;
		
		String recipient = "sms://" + destPort;

		MessageConnection connection = null;
		try {
			connection = (MessageConnection)Connector.open(recipient);
			
			TextMessage textMessage = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setPayloadText(content);

			// A segment count of zero means the message cannot be sent, so send is skipped and
			// false is returned.
			if (connection.numberOfSegments(textMessage) > 0) {
				connection.send(textMessage);
				
				sentOut = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch(Exception ex) {}
			}
		}
		return sentOut;
	}

	public void showLogos() {
		String[] logos = {"/liantong_logo.png", "/logo_tianji.png"};
		int[] logoColors = {0xffffff, 0xffffff};
		
		if (logos != null) {
			for (int i = 0; i < logos.length; i++) {
				// Each logo stays on a white screen for 20 frames before the next one.
				int frames = 20;
				if (logos[i] != null) {
					Image2 logo = Image2.loadCached(logos[i], true);
					while (frames-- > 0) {
						Graphics2 g = Game.getGraphics();
						g.clearScreen(logoColors[i]);
						g.drawCentered(logo);
						Game.waitFrame();
					}
				}
			}
		}
	}

	public void showHelp() {
		MenuScreen.askMusic();
	}
	
	public boolean isResizable() {
		return true;
	}
}
