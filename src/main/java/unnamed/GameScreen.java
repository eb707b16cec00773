package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameScreen extends SmsRewardGame
 {
	private Image2 background = null;
	private Image2 logo51 = null;
	private Image2 logo52 = null;
	private Image2[] logos;	
    private int frameIndex = 0;
	private int[] columnX;
	private int[] values;
	private int[] codes;
	private int[][] frames;

	public final boolean isEnabled( )
	 {
		return false;
	 }

	public final boolean isUnlocked( int gameId )
	 {
		return false;
	 }

	public final int[] getMenuIndexes( )
	 {
		// Order of entries as returned; 8 sits between 4 and 5, so its position here sets where it
		// appears.
		return new int[]{ 0 , 1 , 2 , 3 , 4 , 8, 5 };
	 }

	public final boolean isLocked( int id )
	 {
		boolean result = false;
		switch ( id )
		 {
			case 8:
				// Only id 8 does anything: the game loop is stopped after one more frame, whether or
				// not the launch succeeded, and true is returned so the menu returns and the app ends.
				result = UrlLauncher.openUrl( "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel" , false );
				Game.waitFrame( );
				Game.stop( );
				result = true;
				break;
		 }
		return result;
	 }

	public final String getAppInfo( )
	 {
		return "示例游戏公司|客服电话：000-00000000|客服邮箱：service@support.example";
	 }

	public final void showLogos( )
	 {
		// Loop runs until one soft key is pressed; pending set to 0 is the only exit.
		int pending = 1;
		Image2 gameLogo = Image2.load( "/gameLogo.png" );
		for ( pending = 1; pending != 0 ; )
		{
			Graphics2 g = Game.getGraphics( );
			g.clearScreen( 0 );
			g.drawImage( gameLogo , Input.screenWidth( ) >> 1 , Input.screenHeight( ) - 50 >> 1 , 3 );
			g.setColor( 0xffffff );
			g.drawString( "是否开启音乐？", Input.screenWidth() >> 1 , Input.screenHeight( ) - 30 , 33 );
			g.setSoftKeys( "是" , "否" );
			if ( Input.isLeftSoftPressed( ) )
			 { 
				// The left key ("是") sets XTools.mute to true, and later code plays music only
				// when mute is true, so the flag here means music on.
				XTools.mute = true;
				pending = 0;
			 } 
			else 
			if ( Input.isRightSoftPressed( ) )
			 {  
				XTools.mute = false;
				pending = 0;
			 }
			Game.waitFrame( );
		}
		int holdFrames = 0;
		Player midiMusic = null;
		InputStream midiStream = null;
		try
		 {
			boolean animating = true;
			loadResources( );
			if ( XTools.mute )
			 {
				midiMusic = Manager.createPlayer( midiStream = XTools.openResource( "/gj.mid" ) , "audio/midi" );
				midiMusic.realize( );
				midiMusic.prefetch( );
				midiMusic.setLoopCount( 1 );
				midiMusic.start( );
			 }
			// 25 frames of hold after the animation; the first loop consumes one of them when it
			// runs out of frames.
			holdFrames = 25;
			for ( ; animating; )
			 {
				drawFrame( Game.getGraphics( ) );
				// Advance before the check so the last row is drawn once, then frameIndex ends one
				// past the end and is stepped back below.
				if ( ++frameIndex >= frames.length )
				 {
					holdFrames--;
					animating = false;
				 }
				Game.waitFrame( );
			 }
			// Brings frameIndex back to the last valid row so the hold loop does not index past
			// frames.
			frameIndex--;
			// keep showing the last frame for a while
			for ( ; holdFrames-- > 0; )
			 {
				drawFrame( Game.getGraphics( ) );
				Game.waitFrame( );
			 }
			// Drop every reference so the splash images and tables can be collected before the
			// game loads its own resources.
			background = null;
			logos = null;
			logo51 = null;
			logo52 = null;
			columnX = null;
			values = null;
			codes = null;
			frames = null;
			if ( XTools.mute )
			 {
				// A started player is stopped first so the later deallocate check can match.
				if ( midiMusic.getState( ) == Player.STARTED )
				 {
					midiMusic.stop( );
				 }
				if ( midiMusic.getState( ) == Player.PREFETCHED )
				 {
					midiMusic.deallocate( );
				 }
				midiMusic.close( );
			 }
			Graphics2 g = Game.getGraphics( );
			g.clearScreen( 0 );
			g.drawCenteredText( "加载资源中...", 0xffffff );
			Game.waitFrame( );
		 }
		catch ( IOException ie )
		 {
			ie.printStackTrace( );
		 }
		catch ( MediaException e )
		 {
			e.printStackTrace( );
			// music that cannot start: its player and stream are closed
			if ( midiMusic != null )
			 {
				midiMusic.close( );
			 }
			try
			 {
				if ( midiStream != null )
				 {
					midiStream.close( );
				 }
			 }
			catch ( IOException ie )
			 {
			 }
		 }
	 }

	public final void showHelp( )
	 {
	 }

	public final boolean isResizable( )
	 {
		// Returning false means the player pressed "否" and stays in the game; true is returned
		// only after the second screen is dismissed by either key.
		boolean waiting = true;
		for ( ; waiting; )
		{
			Graphics2 g = Game.getGraphics( );
			g.clearScreen( 0 );
			g.drawCenteredText( "是否退出游戏？" , 0xffffff );
			g.setSoftKeys( "是" , "否" );
			if ( Input.isLeftSoftPressed( ) )
				waiting = false;
			else if ( Input.isRightSoftPressed( ) )
					 { 
						return false; 
					 }
			Game.waitFrame( );
		}
		waiting = true;
		Image2 lastScreen = Image2.load( "/last.png" );
		while ( waiting )
		{
			Graphics2 g = Game.getGraphics( );
			g.clearScreen( 0 );
			g.drawCentered( lastScreen );
			g.setColor( 0xffffff );
			g.setSoftKeys( "确定" , "退出" );
			if ( Input.isLeftSoftPressed( ) )
			 {
				waiting = false;
				UrlLauncher.openUrl( "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel" , true );
			 } 
			else 
			if ( Input.isRightSoftPressed( ) ) 
			 { 
				waiting = false;
			 }
			Game.waitFrame( );
		}
		return true;
	 }

	private void drawFrame( final Graphics2 g )
	 {
		g.clearScreen( 0 );
		// Centres the background; with a 176-wide screen and a 160-wide image, marginX is 8.
		int marginX = Input.screenWidth( ) - background.getWidth( ) >> 1;
		int marginY = Input.screenHeight( ) - background.getHeight( ) >> 1;
		final int[] clip = g.centerClip( marginX , marginY );
		g.drawImage( background , 0 , 0 , 0 );
		for ( int col = 0; col < 3; col++ )
		{
			// Each frame row holds pairs (image index, value) for three columns at indexes 0..5,
			// then the value at index 6 and sometimes a trailing extra value, none of which
			// drawFrame reads.
			if ( frames[frameIndex][col << 1] == -1 ) continue;
			int x = columnX[col];
			// Image indexes 3 and 4 are pinned to the first and third column positions whichever
			// column they appear in.
			if ( frames[frameIndex][col << 1] == 3 ) x = columnX[0];
			else if ( frames[frameIndex][col << 1] == 4 ) x = columnX[2];
			// For image 5 the value is compared with codes, not used as an offset; a value
			// matching none of codes[0..2] (codes[3]) draws nothing for that column.
			if ( frames[frameIndex][col << 1] == 5 )
			 {
				// Horizontal nudge per column for the logo51/logo52 variants: the second and third
				// columns shift one pixel left.
				int[] nudgeX = { 0 , -1 , -1 };
				if ( frames[frameIndex][( col << 1 ) + 1] == codes[0] ) 
				 {
					g.drawImage( this.logo51 , x + nudgeX[col] , 73 , 17 );
				 }
				else if ( frames[frameIndex][( col << 1 ) + 1] == codes[1] )
					 {
						g.drawImage( logos[frames[frameIndex][col << 1]] , x , 100 , 3 );
					 }
					 else if ( frames[frameIndex][( col << 1 ) + 1] == codes[2] )
					 {
						g.drawImage( logo52 , x + nudgeX[col] , 72 , 17 );
					 }
			 }
			else
			 {
				// Value is a vertical offset from 100; e.g. values[4] = -3 draws at y 97.
				g.drawImage( logos[frames[frameIndex][col << 1]] , x , frames[frameIndex][( col << 1 ) + 1] + 100 , 3 );
			 }
		}
		g.restoreClip( clip );
	 }

	private void loadResources( )
	 {
		background = Image2.load( "/bg.png" );
		// Six images logo0..logo5, so every image index in frames must be 0..5 or -1.
		logos = new Image2[6];
		for ( int i = 0; i < 6; i++ )
			logos[i] = Image2.load( "/logo" + i + ".png" );
		logo51 = Image2.load( "/logo51.png" );
		logo52 = Image2.load( "/logo52.png" );
		columnX = new int[] { 35 , 88 , 140 };
		values = new int[7];
		values[0] = 16;
		values[1] = 14;
		values[2] = 5;
		values[3] = 1;
		values[4] = -3;
		values[5] = -2;
		values[6] = 2;
		codes = new int[4];
		codes[0] = 18;
		codes[1] = 15;
		codes[2] = -2;
		codes[3] = 0;
		// per frame: image index and vertical offset for each of the three columns
		frames = new int[][] 
		 { 
			{ 2 , values[6] , 0 , values[6] , 1 , values[6] , 500 } ,
			{ 2 , values[2] , 0 , values[2] , 1 , values[2] , 40 },
			{ 2 , values[1] , 0 , values[1] , 1 , values[1] , 40 },
			{ 2 , values[0] , 0 , values[0] , 1 , values[0] , 40 , 2 },
			{ -1 , codes[0] , -1 , codes[0] , -1 , codes[0] , 40 },
			{ -1 , codes[0] , 5 , codes[0] , -1 , codes[0] , 40 },
			{ -1 , codes[0] , 5 , codes[1] , -1 , codes[0] , 40 } ,
			{ -1 , codes[0] , 5 , codes[2] , -1 , codes[0] , 40 } ,
			{ -1 , codes[0] , 5 , codes[3] , -1 , codes[0] , 40 } ,
			{ -1 , codes[0] , 5 , codes[0] , -1 , codes[0] , 40 } ,
			{ -1 , codes[0] , 5 , codes[1] , 5 , codes[0] , 40 , 1 } ,
			{ -1 , codes[0] , 5 , codes[2] , 5 , codes[1] , 40 } , 
			{ 5 , codes[0] , 5 , codes[3] , 5 , codes[2] , 40 } , 
			{ 5 , codes[1] , 5 , codes[0] , 5 , codes[3] , 40 } , 
			{ 5 , codes[2] , 5 , codes[1] , 5 , codes[0] , 40 } , 
			{ 5 , codes[3] , 5 , codes[2] , 5 , codes[1] , 40 } , 
			{ 5 , codes[0] , 5 , codes[3] , 5 , codes[2] , 40 } ,
			{ 5 , codes[1] , 5 , codes[0] , 5 , codes[3] , 40 } , 
			{ 5 , codes[2] , 2 , values[0] , 5 , codes[0] , 40 } , 
			{ 5 , codes[3] , 2 , values[1] , 5 , codes[1] , 40 } , 
			{ 5 , codes[0] , 2 , values[2] , 5 , codes[2] , 40 } , 
			{ 5 , codes[1] , 2 , values[3] , 5 , codes[3] , 40 } , 
			{ 5 , codes[2] , 2 , values[4] , 5 , codes[0] , 40 } , 
			{ 5 , codes[3] , 2 , values[5] , 5 , codes[1] , 40 } , 
			{ 3 , values[0] , 2 , values[6] , 5 , codes[2] , 40 } , 
			{ 3 , values[1] , 2 , values[6] , 5 , codes[3] , 40 } , 
			{ 3 , values[2] , 2 , values[6] , 5 , codes[0] , 40 } , 
			{ 3 , values[3] , 2 , values[6] , 5 , codes[1] , 40 } , 
			{ 3 , values[4] , 2 , values[6] , 5 , codes[2] , 40 } , 
			{ 3 , values[5] , 2 , values[6] , 5 , codes[3] , 40 } , 
			{ 4 , values[0] , 2 , values[6] , 3 , values[6] , 40 } , 
			{ 4 , values[1] , 2 , values[6] , 3 , values[6] , 40 } , 
			{ 4 , values[2] , 2 , values[6] , 3 , values[6] , 40 } , 
			{ 4 , values[6] , 2 , values[6] , 3 , values[6] , 1000 }
		 };
	 }
 }
