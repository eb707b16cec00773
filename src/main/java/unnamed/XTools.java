package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 
 * 游戏工具类
 * 
 */
public class XTools {
	public static boolean mute = false;
	private static final int sineTable[];
	/**
	 * 音乐音量
	 */
	private static int volume = 2;

	/**
	 * 当前正在播放的音乐id
	 */
	private static int currentSoundId = 0;

	/**
	 * 当前播放的音乐是否循环播放
	 */
	private static boolean soundLoop = true;

	/** Player */
	private static Player player = null;

	/** 音乐文件数目。 */
	private static int soundCount = -1;

	/** 随机数发生器 */
	private static Random random = new Random();

	/**
	 * 初始化正弦值
	 */
	static {
		sineTable = new int[] { 0, 22, 44, 66, 87, 108, 127, 146, 164, 181,
				196, 209, 221, 232, 240, 247, 252, 255, 256 };
	}

	/**
	 * 初始化音乐资源
	 * 
	 * 程序会自动读取文件中的音乐数目
	 */
	public static void initSounds() {
		try {
			//打开音乐容器
			DataInputStream dis = openResource("/sound.dat");

			//读取音乐文件数目
			soundCount = dis.readInt();
			// soundCount keeps the header count from sound.dat minus one, and the id range check
			// in playSoundWithVolume works from this stored value.
			soundCount -= 1;

			//关闭数据流
			dis.close();
		} catch (IOException e) {
			//提示异常发生
			showError("XTools.soundReady() throw exception", e);
		}
	}

	/**
	 * 设置音乐音量。
	 * 
	 * @param newVolume
	 *            目标音量
	 */
	private static void applyVolume(int newVolume) {
		// The level is stored in volume only while a player exists, so a call with no player
		// leaves the saved volume unchanged.
		if (player != null) {
			volume = newVolume;
			//获得所有Conntrols
			Control[] controls = player.getControls();

			VolumeControl vc = null;
			// If several controls are VolumeControl, the last one in the array is used.
			for (int i = 0; controls != null && i < controls.length; i++) {
				if (controls[i] instanceof VolumeControl) {
					vc = (VolumeControl) controls[i];
				}
			}
			// The level is newVolume * 33, so volume 2 gives 66 and volume 3 gives 99 on the 0 to
			// 100 scale.
			if (vc != null) {
				//设置音量
				vc.setLevel(newVolume * 33);
			}
		}
	}

	/**
	 * 按上次指定播放模式与音量播放音乐。
	 */
	public static void replayCurrent() {
		playSoundWithVolume(currentSoundId, soundLoop, volume);
	}

	/**
	 * 播放音乐。
	 * 
	 * @param soundId
	 *            音乐ID
	 * @param loop
	 *            未使用，总是循环播放
	 */
	public static void playSound(int soundId, boolean loop) {
		// The loop argument is ignored and music always loops.
		playSoundWithVolume(soundId, true, volume);
	}

	/**
	 * 播放音乐
	 * 
	 * @param soundId
	 *            音乐ID
	 * @param loop
	 *            循环
	 * @param newVolume
	 *            音量
	 */
	private static void playSoundWithVolume(int soundId, boolean loop,
			int newVolume) {
		//如果总音乐个数为1，则直接播放id为0的音乐
		if (soundCount == 1) {
			// A stored count of 1 forces id 0, whatever id was requested.
			soundId = 0;
		}

		//音乐编号合法性
		if (soundId < 0 || soundId > soundCount - 1) {
			// The error screen returns once dismissed, and playback then goes on with the same id.
			showError("XTools.playSound(int,int,int) soundID error. soundID = "
					+ soundId, new IllegalArgumentException());
		}

		//如果要播放的音乐已经处于播放状态
		if ((currentSoundId == soundId) && player != null
				&& player.getState() == Player.STARTED) {
			//要播放的音乐已经是当前音乐，只需要调整音量
			applyVolume(newVolume);
			// The same track already playing is not restarted; only its volume changes.
			return;
		}

		//播放指定ID的音乐
		try {
			// Switching tracks closes and drops the player, so loadMidi below builds a new one for
			// the new id.
			if (currentSoundId != soundId) {
				stopSound();
			}
			currentSoundId = soundId;
			soundLoop = loop;

			//如果还没有播放，则新建一个播放器
			if (player == null) {
				//可能出现播放失败异常
				loadMidi(currentSoundId);
				if (player == null) {
					return;
				}
			}

			// Volume is applied before start so the new track does not begin at the device default
			// level.
			applyVolume(newVolume);

			//如果已启动，先停止
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			//设置循环次数
			if (loop) {
				// A loop count of -1 repeats the track until it is stopped; 1 plays it once.
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(1);
			}

			//播放该MIDI
			player.start();
		} catch (MediaException e) {
		}
	}

	/**
	 * 终止播放音乐
	 */
	public static void stopSound() {
		if (player == null) {
			return;
		}

		// Stop comes before deallocate and close so the player steps down through its states in
		// order.
		if (player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException e) {
			}
		}
		if (player.getState() == Player.PREFETCHED) {
			player.deallocate();
		}

		player.close();
		// A null player is what makes the next play call reload the data.
		player = null;
	}

	/**
	 * 读入指定编号音乐文件数据。
	 */
	private static void loadMidi(int soundId) {
		DataInputStream dis = null;
		try {
			//打开资源
			dis = openResource("/sound.dat");

			// 存储MIDI开始位置的数组
			int soundStart[] = new int[dis.readInt()];
			for (int i = 0; i < soundStart.length; i++) {
				soundStart[i] = dis.readInt();
			}

			for (int i = 0; i < soundStart.length; i++) {
				// The length of entry i is the gap between adjacent offsets, so offsets 8 and 100
				// give 92 bytes.
				int byteNum = soundStart[i + 1] - soundStart[i];
				if (i < soundId) {
					// Entries before soundId are skipped, so the stream is positioned at the
					// requested track's bytes.
					dis.readFully(new byte[byteNum]);
				} else {
					byte[] data = new byte[byteNum];
					dis.readFully(data);
					InputStream is = new ByteArrayInputStream(data);
					player = Manager.createPlayer(is, "audio/midi");
					// The player was created from the in-memory copy, so the byte stream can be
					// closed here.
					is.close();
					player.realize();
					// Prefetching now lets start() begin playback with less delay.
					player.prefetch();
					break;
				}
			}
		} catch (MediaException e) {
			// A track that cannot be loaded leaves no player, so playSoundWithVolume skips it.
			e.printStackTrace();
			stopSound();
		} catch (IOException e) {
			e.printStackTrace();
			stopSound();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 设置alpha通道
	 * 
	 * @param pixels
	 *            原始像素
	 * @param alpha
	 *            透明度[0-100]
	 * @param rgb
	 *            RGB
	 */
	public static void setAlpha(int[] pixels, int alpha, int rgb) {
		//百分比
		int percent = alpha;
		if (percent >= 100) {
			percent = 100;
		} else if (percent <= 1) {
			// Percentages of 1 or less map to fully transparent, and 100 or more to fully opaque.
			percent = 0;
		}
		//100%为0xFF，0%为0x0
		alpha = percent * 255 / 100;
		alpha &= 0xFF;
		// rgb should fit in the low 24 bits; any higher bits are ORed into the alpha byte.
		int alphaRgb = (alpha << 24) | (rgb);
		fill(pixels, alphaRgb);
	}

	/**
	 * 填充数组
	 * 
	 * @param array
	 *            目标数组
	 * @param value
	 *            填充的元素的值
	 */
	public static void fill(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	/**
	 * @param value
	 *            目标值
	 * @param min
	 *            最小值,合法
	 * @param max
	 *            最大值,合法
	 * @return m <= num <= M，返回num；如果m > num，返回m；如果M < num，返回M
	 */
	public static int clamp(int value, int min, int max) {
		if (min > max) {
			throw new IllegalArgumentException();
		}
		if (value > max) {
			value = max;
		} else if (value < min) {
			value = min;
		}
		return value;
	}

	/**
	 * @param value
	 *            目标值
	 * @param min
	 *            未使用，下限固定为0
	 * @param max
	 *            最大值,合法
	 * @return [0,max]
	 */
	public static int wrap(int value, int min, int max) {
		if (max < 0) {
			throw new IllegalArgumentException();
		}
		if (value > max) {
			// Only one period is added or removed, so with max 9, 10 becomes 0 and -1 becomes 9,
			// but 25 becomes 15.
			value = value - (max + 1);
		} else if (value < 0) {
			value = value + (max + 1);
		}
		return value;
	}

	/**
	 * @param min
	 *            最小值，合法
	 * @param max
	 *            最大值，合法
	 * @return 取value，使min <= value <= max
	 */
	public static int randomInt(int min, int max) {
		if (max < min) {
			throw new IllegalArgumentException();
		}

		// The span counts both ends: min 3 and max 5 give a remainder of 0 to 2, so the result is
		// 3 to 5.
		int offset = Math.abs(random.nextInt()) % (max - min + 1);
		return min + offset;
	}

	/**
	 * 将文本按'|'分行
	 * 
	 * @param text
	 *            输入字符串
	 * @param linewidth
	 *            行宽。若小于20，则按20处理。
	 * @return 输出结果
	 */
	public static String[] splitText(String text, int linewidth) {
		return wrapText(text, '|', linewidth);
	}

	/**
	 * 将文本按'|'或换行符分行
	 * 
	 * @param text
	 *            输入字符串
	 * @param splitChar
	 *            未使用，分隔符固定为'|'
	 * @param lineWidth
	 *            行宽。若小于20，则按20处理。
	 * @return 输出结果
	 */
	public static String[] wrapText(String text, char splitChar, int lineWidth) {
		// Widths below 20 pixels are raised to 20, so each line holds at least one character.
		if (lineWidth < 20) {
			lineWidth = 20;
		}

		int textLength = 0;
		int row = 0;

		// Both passes measure with this same font, so the row count from the first pass matches
		// the rows filled in the second.
		XFont font = Input.getGraphics().getFont();

		//计算行数
		for (int i = 0; i < text.length(); ++i) {
			if ((text.charAt(i) == '|') || (text.charAt(i) == '\n')) {
				++row;
				textLength = 0;
			} else {
				textLength += font.getCharWidth(text.charAt(i));
				// When a character pushes the width to the limit, i is stepped back, so that
				// character is measured again as the first one on the next line.
				if (textLength >= lineWidth) {
					++row;
					i--;
					textLength = 0;
				}
			}
		}
		// The text after the last break always takes a row, even when it is empty, so a trailing
		// '|' yields an empty last line.
		++row;

		textLength = 0;
		int lastSplit = 0;
		int currentRow = 0;

		//声明数组
		String[] strings = new String[row];

		//分隔开放到数组内
		for (int i = 0; i < text.length(); ++i) {
			if ((text.charAt(i) == '|') || (text.charAt(i) == '\n')) {
				strings[currentRow++] = text.substring(lastSplit, i);
				textLength = 0;
				lastSplit = i + 1;
			} else {
				textLength += font.getCharWidth(text.charAt(i));
				if (textLength >= lineWidth) {
					strings[currentRow++] = text.substring(lastSplit, i);
					// The split character starts the next line; a '|' or newline is dropped
					// instead, since lastSplit moves past it.
					lastSplit = i;
					i--;
					textLength = 0;
				}
			}
		}

		//加入最后一段
		strings[strings.length - 1] = text.substring(lastSplit);

		//返回字符串
		return strings;
	}

	/**
	 * 判断int数组中是否包含指定元素
	 * 
	 * @param value
	 *            搜索的元素
	 * @param array
	 *            所要搜索的数组
	 */
	public static boolean contains(int value, int[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断short数组中是否包含指定元素
	 * 
	 * @param value
	 *            搜索的元素
	 * @param array
	 *            所要搜索的数组
	 */
	public static boolean contains(short value, short[] array) {
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将多个字节转换为一个整数
	 * 
	 * @param b1
	 *            字节1
	 * @param b2
	 *            字节2
	 * @param b3
	 *            字节3
	 * @param b4
	 *            字节4
	 * @return 返回值
	 */
	public static long bytesToInt(byte b1, byte b2, byte b3, byte b4) {
		// The sum is computed in int before it widens to long, so b1 of 0x80 or more gives a
		// negative result.
		return ((b1 & 0xFF) << 24) + ((b2 & 0xFF) << 16) + ((b3 & 0xFF) << 8)
				+ ((b4 & 0xFF));
	}

	/**
	 * 将一个RGB三个字节转换成一个RGB整数
	 * 
	 * @param r
	 *            R字节
	 * @param g
	 *            G字节
	 * @param b
	 *            B字节
	 * @return 返回值
	 */
	public static long bytesToRgb(byte r, byte g, byte b) {
		return ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
	}

	/**
	 * 将字符串里的数字字符转换成数字
	 * 
	 * @param str
	 *            输入字符串
	 * @return 对应数字。将“/”转换成10，“+”转换成11，“-”转换成12，“%”转换成15。
	 */
	public static int[] parseDigits(String str) {
		int digits[] = new int[str.length()];
		for (int i = 0; i < digits.length; i++) {
			char digitChar = str.charAt(i);
			switch (digitChar) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// Characters not listed in the switch leave 0 in their slot, which looks the same
				// as the digit '0'.
				digits[i] = digitChar - '0';
				break;
			case '+':
				digits[i] = 11;
				break;
			case '-':
				digits[i] = 12;
				break;
			case '/':
				digits[i] = 10;
				break;
			case '%':
				digits[i] = 15;
				break;
			}
		}
		return digits;
	}

	/**
	 * 判断字符串是否空。
	 * 
	 * @param str
	 *            输入字符串。
	 * @return 为空则返回true。
	 */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		// Strings made only of whitespace count as blank.
		if ("".equals(str.trim())) {
			return true;
		}

		return false;
	}

	/**
	 * 判断字符串是否非空。
	 * 
	 * @param str
	 *            目标
	 * @return 不为空返回true
	 */
	public static boolean hasText(String str) {
		if (str == null) {
			return false;
		}
		if ("".equals(str.trim())) {
			return false;
		}

		return true;
	}

	/**
	 * 查看两个矩形是否相交。
	 * 
	 * @param x1
	 *            r1的x坐标。
	 * @param y1
	 *            r1的y坐标。
	 * @param x2
	 *            r1的x+width坐标。
	 * @param y2
	 *            r1的y+height坐标。
	 * @param x3
	 *            r2的x坐标。
	 * @param y3
	 *            r2的y坐标。
	 * @param x4
	 *            r2的x+width坐标。
	 * @param y4
	 *            r2的y+height坐标。
	 * @return true 相交，false 不相交。
	 */
	public static boolean intersects(int x1, int y1, int x2, int y2, int x3,
			int y3, int x4, int y4) {
		// Edges that only touch still count as intersecting, because the comparisons are strict.
		if ((x1 > x4) || (x2 < x3) || (y1 > y4) || (y2 < y3)) {
			return false;
		}
		return true;
	}

	/**
	 * 请求延时。
	 * 
	 * @param milliseconds
	 *            延时时间(毫秒)。
	 */
	public static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开资源，报错时将显示错误消息。
	 * 
	 * @param path
	 *            资源文件路径，必须以'/'开头。
	 */
	public static DataInputStream openResource(String path) {
		DataInputStream dis = null;
		// A bad path shows the error screen, then execution goes on and tries to open it anyway.
		if (isBlank(path) || (path.startsWith("/") == false)) {
			fatalError("XTools.createStream(String) path error. path = "
					+ path);
		}

		try {
			// The lookup is made through String's class, so the path must be absolute from the
			// resource root.
			InputStream is = path.getClass().getResourceAsStream(path);
			dis = is == null ? null : new DataInputStream(is);
		} catch (Throwable e) {
			showError("XTools.createStream(String) throw exception. path = "
					+ path, e);
		}

		if (dis == null) {
			fatalError("XTools.createStream(String) DataInputStream = null. path = "
					+ path);
		}

		return dis;
	}

	/**
	 * 读取资源字节数组。
	 * 
	 * @param path
	 *            文件路径
	 * @return 返回字节数组
	 */
	public static byte[] readBytes(String path) {
		byte[] bytes = null;
		try {
			//用于存储数据
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			InputStream in = openResource(path);

			//临时存放每次读取到的变量
			byte[] temp = new byte[1024 * 10];
			int length;

			//读取
			while ((length = in.read(temp)) != -1) {
				out.write(temp, 0, length);
			}

			//获得byte[]数组
			bytes = out.toByteArray();

			//资源释放
			in.close();
			out.close();
		} catch (IOException e) {
			showError("XTools.getByteArrayFromFile(String) throw IOException. path = "
					+ path, e);
		}

		// The method returns null if reading failed.
		return bytes;
	}

	/**
	 * 调用此方法让正在执行的线程对象放弃当前CPU资源的占用，以便其它线程运行。
	 */
	public static void yieldThread() {
		Thread.yield();
	}

	/**
	 * 创建DataInputStream
	 * 
	 * @param data
	 *            数据。
	 * @return 读取该数据的DataInputStream
	 */
	public static DataInputStream createDataInput(byte[] data) {
		InputStream is = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(is);
		return dis;
	}

	/**
	 * 字符串数组的赋值。
	 * 
	 * @param source
	 *            源数组。
	 * @param sourceStart
	 *            源数组开始的index值。
	 * @param target
	 *            目标数组，先全部置为null，从0开始写入。
	 * @param targetOffset
	 *            未使用。
	 * @param count
	 *            需要操作的个数。
	 * @param defaultString
	 *            未使用。
	 */
	public static void copyStrings(String[] source, int sourceStart,
			String[] target, int targetOffset, int count, String defaultString) {
		//清空目标数组
		for (int i = 0; i < target.length; i++) {
			// The target is cleared first, so slots that no source element fills stay null, and if
			// sourceStart is past the source end the whole target stays null.
			target[i] = null;
		}

		if (sourceStart < source.length) {
			// The copy is cut short at the source end, so only source.length - sourceStart elements are
			// copied.
			if (((sourceStart + count) > source.length)) {
				//超出了边界
				System.arraycopy(source, sourceStart, target, 0, source.length
						- sourceStart);
				return;
			}
			System.arraycopy(source, sourceStart, target, 0, count);
			return;
		}
	}

	/**
	 * 读取短整型数组
	 * 
	 * @param dis
	 *            数据流。
	 * @return 返回short[]
	 * @throws IOException
	 */
	public static short[] readShortArray(DataInputStream dis)
			throws IOException {
		// The layout is an int count followed by that many shorts, the same as what
		// writeShortArray writes.
		int length = dis.readInt();
		short[] shorts = new short[length];
		for (int i = 0; i < shorts.length; i++) {
			shorts[i] = dis.readShort();
		}
		return shorts;
	}

	/**
	 * 写入一个short数组
	 * 
	 * @param dos
	 *            数据流
	 * @param data
	 *            数据
	 * @throws IOException
	 */
	public static void writeShortArray(DataOutputStream dos, short[] data)
			throws IOException {
		dos.writeInt(data.length);
		for (int i = 0; i < data.length; i++) {
			dos.writeShort(data[i]);
		}
	}

	/**
	 * 显示致命错误。
	 * 
	 * @param message
	 *            错误信息。
	 */
	public static void fatalError(String message) {
		showError(message, new IllegalArgumentException());
	}

	/**
	 * @param message
	 *            错误信息。
	 * @param e
	 *            可捕获异常。
	 */
	public static void showError(String message, Throwable e) {
		StringBuffer errorText = new StringBuffer();
		// Each '|' added here becomes a line break when the text is wrapped below.
		errorText.append("很抱歉，游戏发生了严重错误，可将以下信息记录下来告知我们，我们会尽快为您修复问题。");
		errorText.append("|");
		errorText.append("[error] ");
		errorText.append(message);

		if (e != null) {
			errorText.append("|");
			errorText.append("[exception] ");
			errorText.append(e);

			errorText.append("|");
			errorText.append("[message] ");
			errorText.append(e.getMessage());

			e.printStackTrace();
		}

		//初始化显示的文字
		String[] errorLines = XTools.wrapText(errorText.toString(), '|',
				Input.screenWidth() - 15);

		//输出错误文本
		for (int i = 0; i < errorLines.length; i++) {
			System.out.println(errorLines[i]);
		}

		boolean running = true;
		// This call blocks and redraws every 100 ms until key code 4096 is pressed, then returns
		// to the caller.
		while (running) {
			Input.beginFrame();

			//绘制背景
			Graphics2 g = Input.getGraphics();
			g.clearScreen(0);
			drawErrorLines(g, errorLines);

			//判断退出
			if (Input.pressed(4096)) {
				running = false;
			}

			Input.endFrame();
			Input.flush();

			XTools.sleep(100);
		}

	}

	/**
	 * 绘制错误界面。
	 * 
	 * @param g
	 *            Graphics。
	 * @param errorLines
	 *            多行错误文字。
	 */
	private static void drawErrorLines(Graphics2 g, String[] errorLines) {
		g.setColor(0xFFFFFF);
		for (int i = 0; i < errorLines.length; i++) {
			g.drawString(errorLines[i], 5, 5 + i
					* (g.getFont().getLineHeight() + 3), Graphics.TOP
					| Graphics.LEFT);
		}

		// This label marks key 4096 as the way to leave the screen.
		g.drawString("返回", 5, Input.screenHeight() - 5, Graphics.BOTTOM
				| Graphics.LEFT);
	}
}
