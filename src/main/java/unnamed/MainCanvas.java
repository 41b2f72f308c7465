/*
 * Drives the game's front screen through three modes: a splash with a loading indicator, a main
 * menu with expandable sub-menus and a scrolling hint line, and a closing screen with "enter" and
 * "exit" buttons. Network and setup work runs on AnimationThread workers, which call back into
 * handleTask with a task number. Those workers and the UI thread share the loading, loadDone,
 * entered and scrolling flags, and paint picks its mode from them. The menu is built in loadScreen
 * and shown by layoutMenu. Key, pointer and panel callbacks then route through onAction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import room.GLWorld;

/**
 * One instance serves as canvas, worker-task target, menu-panel listener, dialog listener, packet
 * listener and command listener. Each incoming event is told apart by a code, a key value or a
 * reference comparison.
 */
public final class MainCanvas extends Canvas implements Listener, GameListener, ActionHandler, TaskListener, CommandListener {
	private static GLWorld 	world = null 	;
	private Image 	splashImage = null 	;
	private Image 	splashIcon = null 	;
	private Image	loadingImage = null ;
	private GameTable menuPanel = null ;
	/**
	 * Twelve buttons once built: indices 0..menuOffset-1 are the main items, the next two form the
	 * match sub-menu, and the last four are two on/off pairs for sound and auto-ready.
	 */
	private Button[] menuItems = null ;
	private Image[][] menuIconFrames = null ;
	private Image[][] menuBackFrames = null ;
	/**
	 * Set by layoutMenu; until then, repeated keys are not forwarded to the menu panel.
	 */
	private boolean keyHandling = false ;
	/**
	 * With loadDone and entered both true, paint shows the splash and input calls checkAccount.
	 * With entered false and neither loading flag set, the menu is live.
	 */
	private boolean loadDone = false ;
	private boolean loading = false ;
	private boolean loadFailed = false ;

	/**
	 * Static and set to 6 in loadScreen; it is both the count of main items and the first index of
	 * the sub-menu buttons.
	 */
	private static int menuOffset ;
	private boolean entered ;
	private int imageX, imageY ;
	/**
	 * Index of the item whose hint is shown. Both buttons of a settings pair map to the pair's
	 * first index, so it can differ from the panel's focus index.
	 */
	private byte menuIndex ;
	private Image bottomBar = null ;
	/**
	 * Width of one of the three equal slices of the bottom-bar image; the soft-button hit areas
	 * reuse it.
	 */
	private int barSegmentWidth ;
	private int barHeight ;
	private int horizontalMargin ;
	private int textY ;
	/**
	 * Static, so the decoded resource sheet outlives one canvas; loadScreen reloads it when null.
	 */
	private static Image[] splashFrames = null ;
	private Image [][] secondaryFrames = null ;
	private Image [][] tertiaryFrames = null ;
	/**
	 * When true, paint and every input handler go to the closing screen, and the menu is ignored.
	 */
	public boolean exitMode ;

	private StringBuffer hintText = new StringBuffer() ;
	/**
	 * Pixel shift of the hint text to the left; negative values move it right for centering.
	 */
	private int scrollOffset ;
	private boolean scrolling = false ;
	/**
	 * Counts 0..5 on each 200 ms scroll step; paint uses it to blink an overlay.
	 */
	private byte scrollTick ;
	/**
	 * Holds the invite phone number as digits; a send is allowed only at exactly 11 characters.
	 */
	private StringBuffer inviteNumber = new StringBuffer() ;
	private int inputY ;
	private TextBox numberBox = null ;
	private boolean inviteMode ;
	private Command okCommand = null, backCommand = null ;
	private Command nextCommand = null ;
	/**
	 * Starts at 1 and is bumped once the notice form has been shown, so it appears at most once.
	 */
	private int tutorialStep ;
	private Image backgroundImage = null ;

	/**
	 * With mode 0 only the world reference is stored, and no images or buttons are created. Any
	 * other mode loads resources, and mode 2 also lays out the menu right away.
	 */
	public MainCanvas( GLWorld world, int mode) {
		MainCanvas.world = world ;

		if( mode == 0) {
			this.scrolling = false ;
			return;
		}
		this.tutorialStep = 1 ;
		this.menuIndex = 0 ;
		loadScreen( mode) ;
	}

	/**
	 * The status text is shown only when the network is not ready and another screen is current.
	 * The work itself runs as task 1 on a new thread.
	 */
	public final void beginLoad(){
		if( AppUtil.isNetworkReady() == false &&
				world.display.getCurrent() != this ){
			AppUtil.showStatus("第一次进入游戏，正在初始化…") ;			
		}
		loading = true ;
		AnimationThread at = new AnimationThread( this, 1, null) ;
		at.start() ;
	}

	public final void enterGame() {
		AppUtil.dialog.dismiss() ;
		AnimationThread at = new AnimationThread( this, 3, null) ;
		at.start() ;
	}

	/**
	 * Runs on an AnimationThread, never on the UI thread. Blocking loops here do not freeze
	 * painting, and display changes are made from this worker.
	 */
	public final void handleTask( int taskType, Object args) {
		switch( taskType) {
		case 1 :
			// create the session and busy-wait until it reports a login
			AppUtil.session = new GameSession() ;
			AppUtil.session.init() ;
			int safeCounter = 1 ; 
			while( safeCounter != 0) {
				if( GameSession.loggedIn == true) {
					// enterGame starts task 3 on yet another thread, so this worker finishes once
					// the session reports a login.
					enterGame() ;
					safeCounter = 0 ;
				}
			}
			break ;
		case 3 :
			// The local is reused from case 1 as a timeout counter. wait needs the monitor, hence
			// the synchronized block.
			safeCounter = 0 ;
			loading = true ;
			world.display.setCurrent( this) ;
			synchronized( this) {
				while( loadDone == false) {
					// The counter passes 10 on the twelfth pass, roughly 1.1 s of 100 ms waits.
					// Setting loadDone then ends the loop even if nothing else did.
					if( safeCounter++ > 10) {
						loading = false ;
						loadFailed = true ;
						loadDone = true ;
						repaint() ;
					}
					try {
						wait( 100) ;
					} catch( InterruptedException e) {
					}
				}
			}
			// Mode 1 builds the menu without laying it out; layoutMenu runs later from enterLobby.
			// Setting entered then switches paint to the splash.
			loadScreen( 1) ;
			loading = false ;
			loadFailed = false ;
			entered = true ;
			repaint() ;
			AppUtil.dialog.dismiss() ;
			AppUtil.setLock( 0) ;
			break ;
		// Connects on demand before sending the account request. If the send fails, the user goes
		// back to the lobby screen.
		case 5 :
			AppUtil.showStatus("正在获取游戏帐号…");
			if( world.connection == null) {
				world.connect() ;				
			}
			Packet p = new Packet( 0x84) ;
			if( world.connection.send( p, -1) == false) {
				returnToLobby() ;
			}
			break ;
		// Without room info, a warning dialog with code 1 is shown instead of logging in;
		// onDialogResult handles that code.
		case 7 :
			AppUtil.showStatus("正在连接服务器…");
			if( AppUtil.session.getRoomInfo() == null) {
				DialogCanvas menuKeyDialog = new DialogCanvas() ;
				menuKeyDialog.showWithListener( "警告", 
						"您尚未参加任何比赛，请先到‘比赛列表’中选择想要参加的比赛。", 
						this, 1) ;
				AppUtil.dialog.dismiss() ;
				break ;
			}
			AppUtil.showStatus( "正在登录比赛...") ;
			world.login( false, true) ;
			break ;
		case 8 :
			AppUtil.showStatus("正在连接服务器…");
			LoginTask task = new LoginTask( world) ;
			task.connect() ;
			break ;
		// Only a failed send is reported here; a success is reported when the reply packet reaches
		// handleInviteResult.
		case 9 :
			AppUtil.showStatus("正在发送邀请好友信息…");
			if( this.sendInvite() == false)	{
				DialogCanvas alertDialog = new DialogCanvas() ;
				alertDialog.showTextChoice( "发送失败", "邀请发送失败", 
						this, 2, "返回", 1) ;
			}
			break ;
		case 11 :
			// scroll the hint text while the menu is shown
			while( scrolling == true) {
				int stringWidth ;

				// Usable width is 208 minus both margins, 188 px at margin 10. Wider text advances
				// 6 px per step. Narrower text is centered: at width 100 the offset is -44, so the
				// text starts at x=54.
				if(  (stringWidth = GameText.font.stringWidth( hintText.toString())) >
						208 - this.horizontalMargin - this.horizontalMargin) {
					scrollOffset += 6 ;
				} else {
					scrollOffset = -(208 - this.horizontalMargin - this.horizontalMargin - stringWidth)/2 ;
				}
				++ scrollTick ;
				if( scrollTick > 5) {
					scrollTick = 0 ;
				}
				// Once the text has fully left on the left side, the offset becomes -188, so it
				// re-enters from the right edge of the band.
				if( hintText.length() > 0 && scrollOffset >= stringWidth) {
					scrollOffset = - 208 + this.horizontalMargin + this.horizontalMargin ;
				}
				// A non-host needs only the band at the top redrawn. A host repaints all of it,
				// because the blinking overlay lies in the menu area.
				if( AppUtil.session.host == false) {
					this.repaint( 0, 0, 208, this.textY + GameText.bandHeight) ;
					this.serviceRepaints() ;
				} else {
					this.repaint() ;
					this.serviceRepaints() ;
				}
				try {
					Thread.sleep( 200) ;
				} catch( InterruptedException e) {
				}
			}
			break ;
		case 999 :
			LoginTask lt = new LoginTask( world) ;
			lt.connect() ;
			break ;
		}
	}

	/**
	 * Everything is drawn for a fixed 208x254 layout, whatever the real canvas size.
	 */
	public final void paint( Graphics g) {
		// This mode draws only when a background was decoded in showGame; the button rectangles
		// match the pointer zones in pointerPressed.
		if( exitMode == true) {
			if( backgroundImage != null) {
				g.drawImage( backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT) ;
				AppUtil.drawButton( g, "进入", 2, 254 - GameText.lineHeight - 1, 59, GameText.lineHeight) ;
				AppUtil.drawButton( g, "退出", 147, 254 - GameText.lineHeight - 1, 59, GameText.lineHeight) ;
				return ;
			}
		} else {
			g.setColor( 255, 255, 255) ;
			g.fillRect( 0, 0, 208, 254) ;
			// The loading image is centered; this branch relies on loadingImage being non-null, so
			// it must not run after enterLobby clears it.
			if( this.loading == true || loadFailed == true) {
				g.drawImage( loadingImage,
						(208 - loadingImage.getWidth())/2, 
						(254 - loadingImage.getHeight())/2, 
						Graphics.TOP|Graphics.LEFT) ;
				return ;
			}
			if( this.loadDone == true && this.entered == true ) {


				g.drawImage( splashImage, 0, 0, Graphics.TOP|Graphics.LEFT) ;
				// A canvas under 240 px tall triggers a one-time notice form. Its "next" command
				// returns here through commandAction.
				if( this.getHeight() < 240 && tutorialStep == 1) {
					Form notifyForm = new Form( "提示信息") ;
					notifyForm.append( "程序检测到您没有隐藏数字按键键盘。为了更好地进行游戏，请隐藏数字按键键盘。\n"
							+"操作方法：请按“下一步”按钮，在显示出的界面上方有一个“查看”菜单，请点击此菜单，"
							+"选中“隐藏数字按键键盘”选项。") ;
					nextCommand = new Command( "下一步", Command.BACK, 0) ;
					notifyForm.addCommand( nextCommand) ;
					notifyForm.setCommandListener( this) ;
					world.display.setCurrent( notifyForm) ;
					tutorialStep ++ ;
				}
				g.drawImage( this.splashIcon, imageX, imageY, Graphics.TOP|Graphics.LEFT) ;
				return ;
			}
			if( entered == false) {
				AppUtil.dialog.drawCheckerboard( g, 0, 0, 208, 254) ;
				// The input field sits at inputY, set by showInviteBox to one text line below the
				// label at y=35.
				if( this.inviteMode == true) {
					AppUtil.drawTitleBar( g) ;
					AppUtil.drawTitle( g, "邀请好友") ;
					g.setColor( 0x0) ;
					g.drawString( "好友的手机号码：", 2, 35, Graphics.TOP | Graphics.LEFT) ;
					AppUtil.drawField( g, "", inviteNumber.length() < 1 ? "" : inviteNumber.toString(), 
							2, inputY) ;
					AppUtil.drawFrame( g, 2, inputY - 1, 204, GameText.lineHeight - 1) ;
					AppUtil.drawButton( g, "邀请", 2, 254 - GameText.lineHeight - 1, 59, GameText.lineHeight) ;
					AppUtil.drawButton( g, "返回", 147, 254 - GameText.lineHeight - 1, 59, GameText.lineHeight) ;
					return ;
				}
				if( world.splashPending == false) {
					menuPanel.paint( g) ;


					// A host sees splashFrames[10] only while scrollTick is 4 or 5. That is two of
					// every six 200 ms steps, so it blinks.
					if( AppUtil.session.host == true && scrollTick >= 4) {
						if( this.menuItems[MainCanvas.menuOffset].enabled == true) {
							// When the match sub-menu is shown, the overlay is clipped to the left
							// of it so it does not cover those buttons.
							g.setClip( 0, 0, 
									this.menuItems[MainCanvas.menuOffset].getX(), 
									254) ;
						}
						g.drawImage( splashFrames[10], 
								this.menuItems[1].getX(), 
								this.menuItems[0].getY(), 
								Graphics.TOP|Graphics.LEFT) ;
						if( this.menuItems[MainCanvas.menuOffset].enabled == true) {
							g.setClip( 0, 0, 
									208, 
									254) ;							
						}
					}
					g.setColor( 0x7F2C59) ;
					g.setStrokeStyle( 0) ;
					// Draws two one-pixel lines just below the hint band, at offsets +1 and +2
					// past its bottom edge.
					for( int idx = 2; idx > 0; idx--) {
						g.drawLine( 0, this.textY - idx + GameText.bandHeight + 2, 
								208, this.textY - idx + GameText.bandHeight + 2) ;
					}
					// Text outside the band between the margins is clipped away, which makes the
					// scrolling text look windowed.
					g.setClip( this.horizontalMargin + 0, this.textY, 
							208 - 2 * this.horizontalMargin, GameText.bandHeight) ;
					g.drawString( hintText.toString(), this.horizontalMargin - scrollOffset, 
							this.textY, Graphics.TOP|Graphics.LEFT) ;
					g.setClip( 0, 0, 208, 254) ;

					g.setColor( 0x0) ;
					AppUtil.drawImageButton( 1, 254 - this.barHeight - 1, 
							this.barSegmentWidth, this.barHeight, this.bottomBar, 0, 0, g, true) ;
					// The right soft button is drawn only while a sub-menu item is selected, the
					// same condition under which menuHitTest result 1 is acted on.
					if(  this.menuIndex >= menuOffset) {
						AppUtil.drawImageButton( 208 - this.barSegmentWidth - 1 , 254 - this.barHeight - 1, 
								this.barSegmentWidth, this.barHeight, this.bottomBar, this.barSegmentWidth, 0, 
								g, true) ;
					}
				}
			}
		}
	}

	/**
	 * All key actions run on release; keyPressed does nothing, so one press acts once.
	 */
	public final void keyReleased( int key) {
		this.handleKeyInput( key) ;
	}

	public final void keyRepeated( int keyCode) {
		if( exitMode == true) { 
			return ;
		}

		if( keyHandling) {
			menuPanel.handleKey( keyCode) ;
		}
	}

	public final void keyPressed( int keyCode) {
	}

	/**
	 * On the closing screen the left button saves the decoded key data and exits, and the right
	 * button exits without saving.
	 */
	public final void pointerPressed( int col, int row) {
		if( this.exitMode == true) {
			if( col > 2 && col < 59 && row > 254 - GameText.lineHeight) {
				GameText.saveData( AppUtil.midlet, AppUtil.decode( AppUtil.session.keyData, 0, AppUtil.session.keyData.length)) ;
				((MIDlet)world).notifyDestroyed() ;
			} else if( col > 149 && row > 254 - GameText.lineHeight) {
				((MIDlet)world).notifyDestroyed() ;
			}
			return ;
		}

		if( this.loadDone == true && this.entered == true) {
			if( this.entered == true) {
				this.checkAccount() ;
			} 
			return ;
		}

		if( entered == false &&
				loadFailed == false &&
				loading == false) {
			if( inviteMode == true) {
				// A tap on the field row opens a new phone-number TextBox each time, limited to 20
				// characters.
				if( row > this.inputY && row < this.inputY + GameText.lineHeight) {
					numberBox = null ;
					if( numberBox == null) {
						numberBox = new TextBox( "", "", 20, TextField.PHONENUMBER) ;
						numberBox.addCommand( okCommand) ;
						numberBox.addCommand( backCommand) ;
						numberBox.setCommandListener( this) ;
					}
					if( inviteNumber.length() > 0) {
						inviteNumber.delete( 0, inviteNumber.length()) ;
					}
					// The box is pre-filled with "13" and inviteNumber is set to match.
					// commandAction then replaces it with what the user confirms.
					numberBox.setString( "13") ;
					inviteNumber.append( numberBox.getString()) ;
					AppUtil.midlet.display.setCurrent( numberBox) ;
				}
				if( col > 2 && col < 59 && row > 254 - GameText.lineHeight) {
					// A send needs 11 characters, so the "13" prefix alone (2 characters) is
					// refused with an alert.
					if( inviteNumber.length() == 11) {
						AnimationThread at = new AnimationThread( this, 9, null) ;
						at.start() ;
					} else {
						AppUtil.showAlert( "提示", "请您检查输入的手机号码。") ;
					}
				} else if( col > 149 && row > 254 - GameText.lineHeight) {
					inviteMode = false ;
					this.repaint() ;
					this.serviceRepaints() ;
				}
				return ;
			}
			// Left soft-button taps activate the item named by menuIndex. On a sub-item, a right
			// tap sends the panel a fire key instead.
			if( menuIndex <= this.menuOffset - 1) {
				if( 0 == this.menuHitTest( col, row)) {
					onAction( menuItems[menuIndex], 0) ;
				}
			} else if( menuIndex > this.menuOffset - 1)	{
				if( this.menuHitTest( col, row) == 0) {
					onAction( menuItems[menuIndex], 0) ;
				}else if( this.menuHitTest( col, row) == 1) {
					menuPanel.handleKey( Widget.keyFire) ;						
				}
			}
			// The panel also gets every tap, so a tap on a button moves focus even after a
			// soft-button action.
			menuPanel.handlePointer( col, row) ;
		}
	}

	/**
	 * The hint-scroll thread runs only while this canvas is visible and the menu is live;
	 * hideNotify stops it.
	 */
	public final void showNotify() {
		if( entered == false && loading == false && loadFailed == false) {
			this.startScroll() ;
		}
		AppUtil.dialog.dismiss() ;
		repaint() ;		
		serviceRepaints() ;	
	}

	/**
	 * Called on focus changes. It replaces the hint text and records menuIndex. Item 5 falls
	 * through the first five checks and reaches the menuOffset-1 branch.
	 */
	public final void onAction( Object item, boolean selected) {
		if( selected == false) {
			return ;
		}
		if( item instanceof Button) {
			if( item == menuItems[1]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“进入游戏大厅，与星途几百万在线用户一起游戏！”") ;
				this.menuIndex = 1 ;
			} else if( item == menuItems[0]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“进入比赛专区，感受比赛乐趣。”") ;
				this.menuIndex = 0 ;
			} else if( item == menuItems[2]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“邀请您的好友和您一起游戏”") ;
				this.menuIndex = 2 ;
			} else if( item == menuItems[3]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“游戏设置”") ;
				this.menuIndex = 3 ;
			} else if( item == menuItems[4]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“帮助、客服信息”") ;
				this.menuIndex = 4 ;				
			} else if( item == menuItems[this.menuOffset - 1]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“退出游戏”") ;
				this.menuIndex = (byte)(this.menuOffset - 1) ;
			} else if( item == menuItems[this.menuOffset]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“快速比赛”") ;
				this.menuIndex = (byte)(this.menuOffset) ;
			} else if( item == menuItems[this.menuOffset+1]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“比赛列表”") ;
				this.menuIndex = (byte)(this.menuOffset+1) ;
			} else if( item == menuItems[this.menuOffset+2]||
					item == menuItems[this.menuOffset+3]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“声音设置”") ;
				this.menuIndex = (byte)(this.menuOffset+2) ;
			} else if( item == menuItems[this.menuOffset+4]||
					item == menuItems[this.menuOffset+5]) {
				if( this.hintText.length() > 0) {
					hintText.delete( 0, hintText.length()) ;
				}
				hintText.append( "“坐下后自动开始设置”") ;
				this.menuIndex = (byte)(this.menuOffset+4) ;
			}
		}
	}

	/**
	 * Called on activation. Key code 1002 is ignored. The soft-key paths pass 0, which skips the
	 * collapse block at the end, while the fire and menu keys from the panel run it.
	 */
	public final void onAction( Object item, int keyCode) {
		if( 1002 == keyCode) {
			return ;
		}
		if( item instanceof Button) {
			Button m = (Button) item ;
			// With a non-empty account name the lobby opens at once; otherwise task 5 fetches an
			// account first.
			if( m == menuItems[1]) {
				this.clearMenuSelection() ;
				if( AppUtil.session.getAccountName() != null &&
						AppUtil.session.getAccountName().length() >= 1) {
					world.showLobby() ;
				} else {
					AppUtil.showStatus( "正在获取游戏帐号…") ;
					AnimationThread at = new AnimationThread( this, 5, null) ;
					at.start() ;
				}
			} else if( m == menuItems[0]) { 
				// Passes true unless both of the last two buttons are enabled.
				this.setSpecialEnabled( !((Widget)menuItems[ menuItems.length- 1]).enabled ||
						!((Widget)menuItems[menuItems.length - 2]).enabled) ;
			} else if( m == menuItems[2]) { 
				this.showInviteBox() ;
				this.clearMenuSelection() ;
			} else if( m == menuItems[3]) { 
				this.setRangeEnabled( true) ;
				m.update() ;
			} else if( m == menuItems[4]) { 
				StringBuffer aboutText = new StringBuffer() ;
				aboutText.append( "　　挖坑是一款家喻户晓、备受青睐的三人纸牌游戏，通过叫分确定一人，挖到埋住的暗牌，其余人则联手对抗，对抗双方争先出完手中的牌，即可获得胜利。\n\n"
						+"说明："
						+"星途手机游戏是在线类游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，"
						+"并不包含在星途无线游戏服务费用之内。\n\n" 
						+"星途客服电话：\n000-00000000。\n\n" 
						+"星途客服信箱：\nservice@mail.example。\n" 
						+"游戏版本：") ;
				// The version shown comes from the MIDlet-Version application property.
				aboutText.append( ((MIDlet)world).getAppProperty("MIDlet-Version")).append( " ") ;
				DialogCanvas helpDialog = new DialogCanvas() ;
				helpDialog.showTextChoice( "帮助", aboutText.toString(), this, 3, ""
						+ "返回", 1) ;
				this.clearMenuSelection() ;
			} else if( m == menuItems[this.menuOffset -1]) { 
				scrolling = false ;
				world.showMainMenu() ;
			} else if( m == menuItems[this.menuOffset]) {
				AnimationThread at = new AnimationThread( this, 7, null) ;
				at.start() ;				
			} else if( m == menuItems[this.menuOffset + 1]) {
				AnimationThread at = new AnimationThread( this, 8, null) ;
				at.start() ;
			} else if( m == menuItems[menuOffset+2]||
					m == menuItems[menuOffset + 3]) {
				// With soundEnabled now true, index length-4 is selected, the same member
				// setRangeEnabled leaves visible.
				GameSession.soundEnabled = !GameSession.soundEnabled ;
				AppUtil.session.save() ;
				setRangeEnabled( true) ;
				menuPanel.moveFocus( menuItems.length 
						- (GameSession.soundEnabled ? 4 : 3)) ;
				m.update() ;
			} else if( m == menuItems[menuOffset+4]||
					m == menuItems[menuOffset+5]) {
				// Works like the sound toggle. With autoReady true, index length-2 gets focus,
				// which is the member setRangeEnabled leaves visible.
				AppUtil.session.autoReady = !AppUtil.session.autoReady ;
				AppUtil.session.save() ;
				setRangeEnabled( true) ;
				menuPanel.moveFocus( menuItems.length 
						- (AppUtil.session.autoReady ? 2 : 1)) ;
				m.update() ;				
			}
		}
		// A fire or menu key collapses whatever sub-menu holds focus: the match pair returns focus
		// to item 0, and the settings items return it to item 3 if visible.
		if( Widget.keyFire == keyCode || Widget.keyMenu == keyCode) {
			if( menuPanel.focusIndex == menuOffset ||
					menuPanel.focusIndex == menuOffset + 1) {
				menuPanel.moveFocus( 0) ;
				setSpecialEnabled( false) ;
			} else if( menuPanel.focusIndex > menuOffset + 1 &&
					menuPanel.focusIndex < menuItems.length) {
				if( menuItems[3].isVisible()) {
					menuPanel.setFocused( menuItems[3]) ;
				}
				setRangeEnabled( false) ;
			}				
		}
	}

	/**
	 * Enables every button, then hides both sub-menus, so afterwards only the main items are
	 * enabled.
	 */
	public final void layoutMenu( boolean enabled) {
		keyHandling = enabled ;
		for( int idx = 0; idx < menuItems.length; idx++) {
			((Widget)menuItems[idx]).enabled = enabled ;
		}
		if( enabled) {
			menuPanel.repaint() ;
		}
		// Orders items 0 and 1 by host flag: a host gets item 0 on top, and anyone else gets item
		// 1 on top. The y values are swapped only when they are in the other order.
		if( enabled == true) {
			if( AppUtil.session.host == false) {
				int myTick = this.menuItems[0].getY() ;
				if( myTick < this.menuItems[1].getY()) {
					this.menuItems[0].setPosition( menuItems[0].getX(),
							menuItems[1].getY()) ;
					this.menuItems[1].setPosition( menuItems[1].getX(),
							myTick) ;
					// After a swap, the match pair is moved to item 0's new row and the row below
					// it, so it stays beside the item that opens it.
					menuItems[menuOffset].setPosition( menuItems[menuOffset].getX(),
							menuItems[0].getY()) ;
					menuItems[menuOffset+1].setPosition( menuItems[menuOffset+1].getX(),
							menuItems[0].getY() + menuItems[menuOffset].getHeight()) ;						
				}
			} else {
				int myTick = this.menuItems[0].getY() ;
				if( myTick > this.menuItems[1].getY()) {
					this.menuItems[0].setPosition( menuItems[0].getX(),
							menuItems[1].getY()) ;
					this.menuItems[1].setPosition( menuItems[1].getX(),
							myTick) ;	
					menuItems[menuOffset].setPosition( menuItems[menuOffset].getX(),
							menuItems[0].getY()) ;
					menuItems[menuOffset+1].setPosition( menuItems[menuOffset+1].getX(),
							menuItems[0].getY() + menuItems[menuOffset].getHeight()) ; 	
				}
			}
		}
		// Initial focus goes to whichever of items 0 and 1 is on top after the swap.
		menuPanel.setFocused( menuItems[AppUtil.session.host ? 0 : 1]) ;
		setSpecialEnabled( false) ;
		setRangeEnabled( false) ;
		this.repaint() ;
	}

	// shows or hides the two match sub-items
	private final void setSpecialEnabled( boolean enabled) {
		((Widget)menuItems[menuItems.length - 6]).enabled = enabled ;
		((Widget)menuItems[menuItems.length - 5]).enabled = enabled ;
		// Showing this pair hides the settings range. The call passes false, so setRangeEnabled
		// does not call back here.
		if( enabled) {
			menuPanel.moveFocus( menuItems.length - 6) ;
			setRangeEnabled( false) ;
		}
		this.repaint() ;
	}

	// shows or hides the four settings sub-items
	private final void setRangeEnabled( boolean enabled) {
		for( int idx = menuItems.length - 4; idx < menuItems.length; idx++) {
			((Widget)menuItems[idx]).enabled = enabled ;
		}
		// Leaves one button of each pair enabled to match the state. With soundEnabled true, index
		// length-3 is disabled and length-4 gets focus; with false, the reverse. autoReady works
		// the same on the last two indices.
		if( enabled) {
			((Widget)menuItems[menuItems.length - (GameSession.soundEnabled ? 3 : 4)]).enabled = false ;
			menuPanel.moveFocus( menuItems.length - (GameSession.soundEnabled ? 4 : 3)) ;
			((Widget)menuItems[menuItems.length - (AppUtil.session.autoReady ? 1 : 2)]).enabled = false ;
			setSpecialEnabled( false) ;
		}
		this.repaint() ;
	}

	/**
	 * code is the identifier passed when each dialog was shown: 1 is the quick-match warning, 2 an
	 * invite result, 3 the help text. Action 31 returns the display to this canvas.
	 */
	public final void onDialogResult( int action, int code) {
		switch( code) {
		case 1 :
			AppUtil.showWaiting( "正在连接服务器…", this) ; 
			break ;
		case 2 :
			AppUtil.dialog.dismiss() ;
			if( action == 31) {
				world.display.setCurrent( this) ;
			}
			break ;
		case 3 :
			if( action == 31) {
				world.display.setCurrent( this) ;
			}
			break ;
		case 5 :
			if( action == 31) {
				((MIDlet)world).notifyDestroyed() ;
			} else if( action == 30) {
				System.gc() ;
				Thread.yield() ;
				checkAccount() ;
			}
			break ;
		}
	}

	/**
	 * Returns 0 for the left soft-button area and 1 for the right. Both lie in the bottom strip of
	 * DialogCanvas.bottomMargin height, with barSegmentWidth-wide zones. Any other point returns
	 * -1.
	 */
	private final byte menuHitTest( int col, int row) {
		if( row < 254 
				&& row > 254 
				- DialogCanvas.bottomMargin) {
			if( col > 1
					&& col < 1 + barSegmentWidth) {
				return 0 ;
			} else if( col < 208 && col > 208 -
					barSegmentWidth - 1) {
				return 1 ;
			}
		}
		return -1 ;
	}

	/**
	 * Disables every sub-menu button, from menuOffset to the end, without touching the main items.
	 */
	private final void clearMenuSelection() {
		for( int idx = this.menuOffset; idx < this.menuItems.length; idx++) {
			((Widget)this.menuItems[idx]).enabled = false ;
		}
	}

	/**
	 * Drops image, button and text references. Because splashFrames is static, the next canvas
	 * also finds it null and reloads it.
	 */
	public final void release() {
		scrolling = false ;
		loadingImage = null ;
		for( int idx = 0; idx < menuIconFrames.length; idx++) {
			menuIconFrames[idx] = null ;
		}
		menuIconFrames = null ;
		for( int idx = 0; idx < menuBackFrames.length; idx++) {
			menuBackFrames[idx] = null ;
		}
		menuBackFrames = null ;
		for( int idx = 0; idx < secondaryFrames.length; idx++) {
			secondaryFrames[idx] = null ;
		}
		secondaryFrames = null ;
		for( int idx = 0; idx < tertiaryFrames.length; idx++) {
			tertiaryFrames[idx] = null ;
		}
		tertiaryFrames = null ;
		splashIcon = null ;
		for( int idx = 0; idx < splashFrames.length; idx++) {
			splashFrames[idx] = null ;
		}
		splashFrames = null ;
		splashImage = null ;
		if( menuItems != null && menuPanel != null) {
			for( int idx = 0; idx < menuItems.length; idx++) {
				menuPanel.removeButton( menuItems[idx]) ;
				menuItems[idx] = null ;
			}
		}
		numberBox = null ;
		okCommand = null ;
		backCommand = null ;
		nextCommand = null ;
		menuPanel = null ;
		hintText = null ;
		inviteNumber = null ;
	}

	/**
	 * Each call starts a new worker running task 11; the worker exits once scrolling turns false.
	 */
	private final void startScroll() {
		scrolling = true ;
		AnimationThread at = new AnimationThread(this, 11, null) ;
		at.start() ;	
	}

	public final void hideNotify() {
		scrolling = false ;
	}

	/**
	 * The two commands are created once and reused for each new number box.
	 */
	private final void showInviteBox() {
		this.inviteMode = true ;
		if( this.okCommand == null) {
			okCommand = new Command( "确定", Command.OK, 2) ;
		}
		if( this.backCommand == null) {
			backCommand = new Command( "返回", Command.CANCEL, 1) ;
		}
		this.inputY = 35 + GameText.lineHeight ;
		this.repaint() ;
		this.serviceRepaints() ;
	}

	/**
	 * Leaving the number box always clears inviteNumber first, so "back" leaves it empty.
	 */
	public final void commandAction( Command cmd, Displayable screen) {
		if( screen == this.numberBox) {
			if( inviteNumber.length() > 0) {
				inviteNumber.delete( 0, inviteNumber.length()) ;
			}
			if( cmd == okCommand) {
				// Unparsable text leaves 0, giving "0" of length 1, which fails the 11-character
				// check. Parsing also drops leading zeros: "13812345678" stays 11 digits.
				long gameCode = 0 ;
				try {
					gameCode = Long.parseLong( numberBox.getString().trim()) ;
				} catch( Exception e) {
				}
				inviteNumber.append( String. valueOf( gameCode)) ;
			}
			AppUtil.midlet.display.setCurrent( this) ;
		}
		if( cmd == nextCommand) {
			world.display.setCurrent( this) ;
		}
	}

	/**
	 * Fills the request at fixed byte offsets, with the number's bytes from offset 26. It returns
	 * false when the network is not ready or the send fails.
	 */
	private final boolean sendInvite() {
		Packet p = new Packet( 0x30) ;
		p.writeInt( 0, 0x0300003C) ;
		p.writeInt( 4, 28 + 12) ;

		p.writeInt( 8,  2030032) ;
		p.writeInt( 12, 682) ;

		p.writeShort( 16, (short)49) ;
		p.writeShort( 18, (short)2) ;
		p.writeInt( 20, 20020) ;
		p.writeShort( 24, (short)0) ;
		p.writeBytes( 26, inviteNumber.toString().getBytes(), inviteNumber.toString().getBytes().length) ;
		if( AppUtil.isNetworkReady()) {
			// Registering here routes the reply to handlePacket.
			AppUtil.midlet.connection.listener = this ;		
			if( AppUtil.midlet.connection.send(p, -1) == false) {
				return false ;
			}
			return true ;
		}
		return false ;
	}

	/**
	 * The reply ID equals the request ID from sendInvite with the high byte 0x03 turned to 0x83.
	 * False is returned in every case.
	 */
	public final boolean handlePacket( int msgID, Packet pk) {
		switch( msgID) {
		case 0x8300003C:
			// reply to the invite request
			this.handleInviteResult( pk) ;
			break ;
		}
		return false ;
	}

	/**
	 * An int value of 1 at offset 8 means failure. Otherwise the number is rebuilt from bytes
	 * 12..31 and checked with GameText.matchPhone.
	 */
	private final void handleInviteResult( Packet pk) {
		DialogCanvas dialog = new DialogCanvas() ;
		if( pk.readInt( 8) == 1) {
			dialog.showTextChoice( "提示", "邀请失败，请检查被输入的邀请好友号码。", 
					this, 2, "返回", 1) ;			
		} else {
			String phone = "" ;
			// Reading stops at the first byte of 0 or below. Each byte has '0' subtracted, so byte
			// '7' (55) becomes 7 and appends "7".
			for( int i = 12; i < 32; i++) {
				if( pk.readByte( i) <= 0) {
					break ;
				}
				phone = phone + String.valueOf( pk.readByte( i) - '0') ;
			}
			if( GameText.matchPhone( pk.readBytes( 32, 140), phone)) {
				dialog.showTextChoice( "发送成功", "邀请发送成功。", this, 
						2, "返回", 1) ;
			} else {
				dialog.showTextChoice( "发送失败", "邀请发送失败。", this, 
						2, "返回", 1) ;
			}
			AppUtil.dialog.dismiss() ;
		}		
	}


	/**
	 * The first call after splashPending is set only loads the splash assets and clears the flag.
	 * A later call builds the menu from the same resource sheet.
	 */
	private final void loadScreen( int mode) {
		if( world.splashPending) {
			splashFrames = AppUtil.readImages( this.getClass(). getResourceAsStream( "/splashres.png")) ;
			loadingImage = splashFrames[2] ;
			splashIcon = splashFrames[0] ;
			try {
				splashImage = Image.createImage( "/splash.png") ;
			} catch( Exception e) {}

			// Centers the icon horizontally and places it 10 px above the bottom of the 254 px
			// layout.
			imageX = (208 - splashIcon.getWidth())>> 1 ;
			imageY = 254 - splashIcon.getHeight() - 10 ;
			world.splashPending = false ;
			return ;
		}

		int iWidth ;
		int iHeight ;
		int bmPitchX = 0 ;
		int bmPitchY = 0 ;
		try {
			MainCanvas.menuOffset = 6 ;
			if( splashFrames == null) {
				splashFrames = AppUtil.readImages( this.getClass(). getResourceAsStream( "/splashres.png")) ;
			}
			// Shared images are filled only when still null, so the first load supplies them to
			// DialogCanvas and AppUtil for every later screen.
			if( DialogCanvas.backgroundImage == null) {
				DialogCanvas.backgroundImage = splashFrames[3] ;
			}
			if( DialogCanvas.buttonImage == null) {
				DialogCanvas.buttonImage = splashFrames[4] ;
			}
			if( AppUtil.frameImage == null) {
				AppUtil.frameImage = splashFrames[13] ;
			}
			if( AppUtil.selectImage == null) {
				AppUtil.selectImage = splashFrames[12] ;
			}
			if( AppUtil.cursorImage == null) {
				AppUtil.cursorImage = splashFrames[11] ;
			}
			if( AppUtil.iconImage == null) {
				AppUtil.iconImage = splashFrames[14] ;
			}

			Image tempImage = splashFrames[6] ;
			// The icon strip holds menuOffset equal cells side by side; each cell gives the size
			// of every menu button.
			iWidth  = tempImage.getWidth() / menuOffset ;
			iHeight = tempImage.getHeight() ;

			menuIconFrames = AppUtil.splitGrid( tempImage, iWidth, iHeight, menuOffset, 2, splashFrames[5]) ;

			tempImage = splashFrames[1] ;
			bmPitchX  = tempImage.getWidth() / 2 ;
			bmPitchY = tempImage.getHeight() / 2 ;

			// The cell pitch of splashFrames[1] is reused for frames 8 and 9, so those sheets need
			// the same 2x2 cell size.
			menuBackFrames = AppUtil.splitGrid( tempImage, bmPitchX, bmPitchY, 2, 2) ;

			secondaryFrames = AppUtil.splitGrid( splashFrames[8], bmPitchX, bmPitchY, 2, 2) ;
			tertiaryFrames = AppUtil.splitGrid( splashFrames[9], bmPitchX, bmPitchY, 2, 2) ;
			bottomBar = splashFrames[7] ;

			barSegmentWidth = bottomBar.getWidth()/3 ;
			barHeight = bottomBar.getHeight() ;
		} catch( Exception e) {
			return ;
		}

		menuPanel = new GameTable( this) ;
		menuPanel.setStyle( GameTable.VERTICAL) ;

		Rect menuColorData = new Rect( 0x0, 0x0) ;
		// Centers the column of six items. Example: 80x30 cells give x=64 and y=(254-180)/2=37.
		menuColorData.x = (208 - iWidth)/2 ;
		menuColorData.y = (254 - iHeight * menuOffset)/2 ;
		menuColorData.width = iWidth ;
		menuColorData.height = iHeight ;

		// 6 main + 2 match + 4 settings = 12 buttons.
		menuItems = new Button[menuOffset + 2 + 4] ;
		for( int idx = 0; idx < menuOffset; idx++) {
			menuItems[idx] = new Button( menuColorData) ;
			// Items 0 and 1 take each other's frame rows; items from 2 up use their own row.
			menuItems[idx].setImages(
					this.menuIconFrames[(idx < 2) ? (1 - idx) : 
						idx][0], this.menuIconFrames[(idx < 2) ? (1 - idx) : idx][1], null, null) ;
			menuItems[idx].enabled = false ;
			menuPanel.addButton( menuItems[idx]) ;
			if( idx == 2) {
				menuColorData.y += iHeight ;
			} else {
				menuColorData.y += iHeight ;
			}
		}
		// Sub-items sit one cell width right of the main column, overlapping by 3 px, and are held
		// inside 208 px. With x=64 and width 80 that gives 141, clamped to 128.
		menuColorData.x = menuColorData.x + iWidth - 3 ;
		if( menuColorData.x + iWidth > 208) {
			menuColorData.x = 208 - iWidth ;
		}
		menuColorData.y = menuItems[0].getY() ;
		for( int idx = menuOffset; idx < menuItems.length - 4; idx++) {
			menuItems[idx] = new Button( menuColorData) ;
			menuItems[idx].setImages(
					menuBackFrames[idx - menuOffset][0], menuBackFrames[idx - menuOffset][1], null, null) ;
			menuItems[idx].enabled = false ;
			menuPanel.addButton( menuItems[idx]) ;
			menuColorData.y += iHeight ;
		}
		// The settings pairs start at item 3's row. Each pair's two buttons share a row, and the y
		// steps once before the auto-ready pair, placing it one row lower.
		menuColorData.y = menuItems[3].getY() ;
		for( int idx = menuOffset + 2; idx < menuItems.length; idx++) {
			if( idx == menuOffset + 4) {
				menuColorData.y += iHeight ;
			} 
			menuItems[idx] = new Button( menuColorData) ;
			if( idx < menuOffset + 4) {
				menuItems[idx].setImages(
						secondaryFrames[idx - menuOffset - 2][0], secondaryFrames[idx - menuOffset - 2][1], null, null) ;
			} else {
				menuItems[idx].setImages(
						tertiaryFrames[idx - menuOffset - 4][0], tertiaryFrames[idx - menuOffset - 4][1], null, null) ;

			}
			menuItems[idx].enabled = false ;
			menuPanel.addButton( menuItems[idx]) ;
		}
		// Uses the device's own key code for the game action FIRE.
		menuPanel.fireKey = getKeyCode( Canvas.FIRE) ;
		menuPanel.setListener( this) ;

		menuPanel.repaint() ;

		horizontalMargin = 10 ;

		// Only mode 2 shows the menu now; other modes wait for enterLobby.
		if( mode == 2) {			
			layoutMenu( true) ;
		}
	}

	/**
	 * Shared by every released key. The closing screen takes only codes -7 (exit) and -6, which
	 * saves like the left on-screen button.
	 */
	private final void handleKeyInput( int keyCode) {
		if( exitMode == true) {
			if( keyCode == -7) {
				((MIDlet)world).notifyDestroyed() ;
				return ;
			}
			if( keyCode == -6) {
				GameText.saveData( AppUtil.midlet, AppUtil.decode( AppUtil.session.keyData, 0, AppUtil.session.keyData.length)) ;
				((MIDlet)world).notifyDestroyed() ;
				return ;
			}
			return ;
		}
		// AppUtil.setLock(1) runs for every key except '5', -6 or -5 while the exit item, index 5,
		// is selected.
		if( (keyCode == '5' ||
				keyCode == -6 || keyCode == -5) && 
				this.menuIndex == 5) {
		} else {
			AppUtil.setLock( 1) ;
		}
		// While the splash is up, any key starts the account check.
		if( this.loadDone == true && this.entered == true) { 
			this.checkAccount() ;
			return ;
		}
		if( entered == false) {
			if( this.inviteMode == true) {
				switch( keyCode) {
				case -7 :
					inviteMode = false ;
					break ;
				// '5' and -5 open the number box just as a tap on the field does.
				case -5 :
				case '5' :
					numberBox = null ;
					if( numberBox == null) {
						numberBox = new TextBox( "", "", 20, TextField.PHONENUMBER) ;
						numberBox.addCommand( okCommand) ;
						numberBox.addCommand( backCommand) ;
						numberBox.setCommandListener( this) ;
					}
					if( inviteNumber.length() > 0) {
						inviteNumber.delete( 0, inviteNumber.length()) ;
					}
					numberBox.setString( "13") ;
					inviteNumber.append( numberBox.getString()) ;
					AppUtil.midlet.display.setCurrent( numberBox) ;
					break ;
				case -6 :
					if( inviteNumber.length() == 11) {
						AnimationThread at = new AnimationThread( this, 9, null) ;
						at.start() ;
					} else {
						AppUtil.showAlert( "提示", "请您检查输入的手机号码。") ;
						break ;
					}
					break ;		
				}
				this.repaint() ;
				this.serviceRepaints() ;
				return ;
			}
			if( this.loadFailed == false && 
					this.loading == false
			) {
				if( menuIndex <= this.menuOffset - 1) {
					if( keyCode == -6) {
						onAction( menuItems[menuIndex], 0) ;
					}
				} else if( menuIndex > this.menuOffset - 1)	{
					if( keyCode == -6) {
						onAction( menuItems[menuIndex], 0) ;
					}
					else if( keyCode == - 7) {
						// The index is saved before the fire key, because the fire key can change
						// menuIndex through focus callbacks. Focus then returns to the item that
						// opened that sub-menu.
						int dynMenuIndex = this.menuIndex ;
						menuPanel.handleKey( Widget.keyFire) ;
						if( dynMenuIndex < this.menuOffset + 2) {
							if( this.menuItems[0].isVisible()) {
								menuPanel.setFocused( menuItems[0]) ;
							}
						} else {
							if( this.menuItems[3].isVisible()) {
								menuPanel.setFocused( menuItems[3]) ;
							}
						}
					}
				}
				// vertical moves between the main items when not hosting
				if( AppUtil.session.host == false &&
						(keyCode == '2' || keyCode == '8'
						|| keyCode == -1 || keyCode == -2)) {
					// With item 1 on top, this gives the order 1, 0, 2, 3, 4, 5 with wraparound.
					// Up from item 0 goes to 1; down skips item 2 when it is disabled.
					if( this.menuItems[0].isFocused()) {
						menuPanel.setFocused( this.menuItems[
						                                   keyCode == '2' || keyCode == -1 ?
						                                		   1  : (
						                                				   menuItems[2].enabled ?
						                                						   2 : 3
						                                				   )
						                                  ]) ;
						return ;
					} else if( this.menuItems[1].isFocused()) {
						// Up from the top item wraps to the last main item; down goes to the first
						// enabled of 0, 2, else 3.
						menuPanel.setFocused( this.menuItems[
						                                   keyCode == '2' || keyCode == -1 ?
						                                		   menuOffset - 1 : (
						                                				   menuItems[0].enabled ?
						                                						   0 : (
						                                							   menuItems[2].enabled ?
						                                									   2 : 3
						                                							   )
						                                					   )
						                                  ]) ;
						return ;
					} else if( this.menuItems[this.menuOffset - 1].isFocused() &&
							(keyCode == '8' || keyCode == -2)) {
						// Down from the last main item wraps to item 1, the top one for a
						// non-host.
						menuPanel.setFocused( this.menuItems[1]) ;
						return ;
					} else if( this.menuItems[2].isFocused() &&
							(keyCode == '2' || keyCode == -1)) {
						menuPanel.setFocused( this.menuItems[
						                                   menuItems[0].enabled ?
						                                		   0 : 1
						                                   ]) ;
						return ;
					}
				}
				if( this.loadFailed == false && 
						this.loading == false) {
					// Up on the top row of a two-row sub-menu wraps to its bottom row; for the
					// settings this is whichever auto-ready button is enabled.
					if( keyCode == -1) {
						if( this.menuItems[this.menuOffset].isFocused()) { 
							menuPanel.setFocused( this.menuItems[this.menuOffset+1]) ;
							return ;
						} else if( this.menuItems[this.menuOffset+2].isFocused() ||
								this.menuItems[this.menuOffset+3].isFocused()) {
							if( menuItems[this.menuOffset+4].enabled) {
								menuPanel.setFocused( this.menuItems[this.menuOffset+4]) ;
								return ;
							} else if( menuItems[this.menuOffset+5].enabled) {
								menuPanel.setFocused( this.menuItems[this.menuOffset+5]) ;
								return ;
							}
						}
					}
					// Down on the bottom row wraps to the top row, picking whichever sound button
					// is enabled.
					if( keyCode == -2) {
						if( this.menuItems[this.menuOffset+1].isFocused()) {
							menuPanel.setFocused( this.menuItems[this.menuOffset]) ;
							return ;
						} else if( this.menuItems[this.menuOffset+4].isFocused() ||
								this.menuItems[this.menuOffset+5].isFocused()) {
							if( menuItems[this.menuOffset+2].enabled) {
								menuPanel.setFocused( this.menuItems[this.menuOffset+2]) ;
								return ;
							} else if( menuItems[this.menuOffset+3].enabled) {
								menuPanel.setFocused( this.menuItems[this.menuOffset+3]) ;
								return ;
							}
						}
					}
					// Keys not handled above fall through to the panel's own navigation and
					// activation.
					menuPanel.handleKey( keyCode) ;
				}
			}
		}
	}

	/**
	 * With fewer than 11 phone bytes and under 4 plays, the login task starts at stage 9. With a
	 * missing or short token (under 16 bytes) it starts at stage 0. Otherwise the task is
	 * finished.
	 */
	private final void checkAccount() {
		if( (AppUtil.session.phoneNumber == null ||
				AppUtil.session.phoneNumber.length < 11) &&
				AppUtil.session.playCount < 4) {
			world.loginTask.stage = 9 ;
			world.loginTask.start() ;
			this.loadDone = true ;
		} else {
			if( AppUtil.session.token == null ||
					AppUtil.session.token.length < 16) {
				world.loginTask.stage = 0 ;
				world.loginTask.start() ;
				this.loadDone = true ;
				return ;
			}
			world.loginTask.finish() ;
		}		
	}

	/**
	 * Switches paint from the splash to the menu. The loading image is dropped, so the loading
	 * flags must stay false from here on.
	 */
	public final void enterLobby() {
		loadDone = true ;
		entered = false ;
		loadingImage = null ;
		world.loginTask.stage = -1 ;
		AppUtil.dialog.dismiss() ;
		layoutMenu( true) ;
		this.startScroll() ;
		world.display.setCurrent( this) ;
	}


	/**
	 * Switches to the closing screen and stops the hint thread; the background is decoded only
	 * once.
	 */
	public final void showGame() {
		// With under 80000 bytes free the app exits instead of decoding the image.
		if( Runtime.getRuntime().freeMemory() < 80000L) {
			((MIDlet)world).notifyDestroyed() ;
			return ;
		}
		// Session image data of 20 bytes or less is not decoded.
		if( AppUtil.session.splashData != null && 
				AppUtil.session.splashData.length > 20 &&
				this.backgroundImage == null) {
			this.backgroundImage = Image.createImage( AppUtil.session.splashData, 0, AppUtil.session.splashData.length) ;
		}
		this.loading = false ;
		this.loadFailed = false ;
		this.loadDone = false ;
		this.entered = false ;
		exitMode = true ;
		this.scrolling = false ;
		world.display.setCurrent( this) ;
		this.repaint() ;
		this.serviceRepaints() ;		
	}

	private final void returnToLobby() {
		AppUtil.dialog.dismiss() ;
		world.showLobby() ;
	}

	/**
	 * These callbacks from the implemented interfaces take no action on this screen.
	 */
	public final void showMessage( int ref, String text) {
	}

	public final void onHeartbeat( long tick) {
	}

	public final void onLongResult( int ref, long value) {
	}

	public final void onIdle() {
	}

}
