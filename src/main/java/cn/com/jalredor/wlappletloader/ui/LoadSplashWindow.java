/*
 * Shows a modal wait dialog while a supplied action runs on a background timer thread, with a
 * message, an optional progress image, elapsed seconds in the title and a Cancel button. The
 * constructor builds and shows the dialog, so it does not return until the dialog is disposed. One
 * timer refreshes the text every second on the event thread; a second timer runs the action once
 * and closes the dialog when it returns or throws. realDispose records that closing has happened,
 * so a dialog that opens after the action has already finished disposes itself. Cancel asks for
 * confirmation and cancels both timers; cancelling a Timer does not stop a task that is already
 * running.
 */
package cn.com.jalredor.wlappletloader.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class LoadSplashWindow extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private Container parentContainer = null;
	private String str_waitinfo = "系统正在处理,请稍候。。。";
	private JTextArea textArea = new JTextArea();
	private AbstractAction splashAction = null;
	private JButton btn_cancel = null; //取消按钮
	/**
	 * Separate timers are needed because a Timer runs its tasks on one thread, so a long action
	 * would otherwise hold back the one-second refresh.
	 */
	private Timer labeltimer = new Timer();
	private Timer actionTimer = new Timer();
	/**
	 * Incremented once per refresh tick on the event thread, so it approximates elapsed seconds.
	 */
	private int li_count = 0;
	private boolean isHideProgressInfo = false; //是否不打印进度信息
	/**
	 * Written from the action timer thread and read on the event thread, hence volatile.
	 */
	private volatile boolean realDispose = false; //是否真正关闭
	
	
	public LoadSplashWindow(Container _parent, String _waitInfo, AbstractAction _action) { 
		super(JOptionPane.getFrameForComponent(_parent));
		this.setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
		
		if (_waitInfo != null) {
			str_waitinfo = _waitInfo;
		}

		// Matches the system property value "Y" in any case.
		if ("Y".equalsIgnoreCase(System.getProperty("ISHideLoadProgressInfo"))) { //是否提示进度
			isHideProgressInfo = true; //如果这个变量有值且等于Y就表示需要隐藏进度提示
		}

		this.parentContainer = _parent;
		this.splashAction = _action;
		this.setTitle("等待");
		this.setSize(350, 120);
		// Uses the current size, so setSize must come first, e.g. a 1024x768 parent at (0,0)
		// places the dialog at ((1024-350)/2, (768-120)/2) = (337, 324).
		this.locationToCenter(); //相对父窗口居中
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE); //不允许直接关闭,只能通过'取消'按钮关闭
		this.initWindow(); //初始化整个窗口内容和组件
	}

	/**
	 * 让窗口居中，相对于父窗口的位置，而不是屏幕的位置
	 *
	 */
	private void locationToCenter() {
		// 取得父窗口
		Frame frame= JOptionPane.getFrameForComponent(parentContainer);
		// 父窗口的大小
		int li_width = frame.getWidth();
		int li_height = frame.getHeight();
		// 本窗口应该有的坐标位置
		int li_x = (li_width - this.getWidth()) / 2;
		int li_y = (li_height - this.getHeight()) / 2;
		// 相对于父窗口的坐标位置
		this.setLocation(frame.getX() + li_x, frame.getY() + li_y);
	} 

	private void initWindow() {
		textArea.setEnabled(false);
		textArea.setDisabledTextColor(Color.BLACK);
		textArea.setFocusable(false);

		textArea.setOpaque(false);

		textArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		textArea.setFont(new Font("宋体", Font.PLAIN, 12));
		textArea.setText(str_waitinfo);

		// A missing resource gives null, and the dialog is then built without the image.
		byte[] imageBytes_progress = readFromInputStreamToBytes(this.getClass().getResourceAsStream("/cn/com/jalredor/wlappletloader/ui/progress.gif"));

		if (imageBytes_progress != null) {
			JLabel label_img = new JLabel(new ImageIcon(imageBytes_progress));
			label_img.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			this.getContentPane().add(label_img, java.awt.BorderLayout.NORTH);
		}

		resetBackGround(this.getContentPane()); //背景色

		this.getContentPane().add(textArea, java.awt.BorderLayout.CENTER); //文本域
		this.getContentPane().add(getSouthPanel(), java.awt.BorderLayout.SOUTH); //下面的取消按钮

		// First tick after one second, then every second; invokeLater keeps Swing updates on the
		// event thread.
		labeltimer.schedule(new TimerTask() { //每秒在事件线程中刷新提示信息
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						refreshLabel();
					}
				});
			}
		}, 1000, 1000);

		// Delay 0 starts the action on the timer thread, possibly before the dialog is visible.
		actionTimer.schedule(new TimerTask() { //立即执行后台操作
			public void run() {
				doAction();
			}
		}, 0);

		// windowOpened fires once, on the first showing.
		this.addWindowListener(new WindowAdapter() { //后台操作在窗口显示之前就已结束时,窗口一打开就关闭
			public void windowOpened(WindowEvent e) {
				if (realDispose) {
					dispose();
				}
			}
		});

		this.validate(); //重新校验一下整个容器
		// With the dialog modal, this call blocks the constructing thread until dispose.
		this.setVisible(true);
	}

	/**
	 * 根据系统变量中的设置重新设置背景色
	 * @param _panel
	 */
	private void resetBackGround(Container _panel) {
		try {
			String str_color = System.getProperty("LoadFrameBackGround");
			if (str_color != null) {
				// Expects "r,g,b"; too few items, non-numbers or values outside 0-255 throw, are
				// caught below, and leave the background unchanged.
				String[] str_items = str_color.split(",");
				int li_r = Integer.parseInt(str_items[0].trim());
				int li_g = Integer.parseInt(str_items[1].trim());
				int li_b = Integer.parseInt(str_items[2].trim());
				_panel.setBackground(new Color(li_r, li_g, li_b));
			}
		}
		catch (Exception ex) {
			System.err.println("WLTAppletMainFrame.resetBackGround()发生异常:" + ex.getClass() + ":" + ex.getMessage());
		}
	}

	/**
	 * 创建放置取消按钮的面板
	 * @return
	 */
	private JPanel getSouthPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
		panel.setOpaque(false);
		btn_cancel = new JButton("取消");
		btn_cancel.setFocusable(false);
		btn_cancel.setFont(new Font("宋体", Font.PLAIN, 12));
		btn_cancel.setPreferredSize(new Dimension(70, 20));
		btn_cancel.addActionListener(this);
		panel.add(btn_cancel);
		return panel;
	}

	/**
	 * 关闭窗口
	 */
	public void closeWindow() { 
		labeltimer.cancel(); //销毁这2个线程
		actionTimer.cancel(); //销毁这2个线程
		realDispose = true; //设置真正关闭,须在关闭前设置,窗口此后才打开时据此关闭
		dispose(); //关闭操作
	}

	/**
	 * 设置等待信息
	 * @param _newText
	 */
	public void setWaitInfo(String _newText) {
		// Only stored; it appears at the next tick, unless progress info is hidden or
		// SYSPROPWAITINFO is set.
		this.str_waitinfo = _newText;
	}

	/**
	 * 强行取消操作,只是关闭当前窗口让界面重新可操作
	 */
	private void forceCancelAction() {
		JLabel confirmlabel = new JLabel("你是否真的想取消当前操作?");
		confirmlabel.setFont(new Font("宋体", Font.PLAIN, 12));

		int li_result = JOptionPane.showConfirmDialog(this, confirmlabel, "提示", JOptionPane.YES_NO_OPTION);
		if (li_result != JOptionPane.YES_OPTION) {
			return;
		}
		labeltimer.cancel(); //销毁这2个线程
		actionTimer.cancel(); //销毁这2个线程
		dispose(); //关闭操作
		realDispose = true;
	}

	/**
	 * 取消按钮的监听事件
	 * @param e java.awt.event.ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		forceCancelAction(); //确认后销毁当前窗口
	}

	/**
	 * 更新提示信息的内容
	 *
	 */
	private void refreshLabel() { 
		li_count++;

		String str_realtext = null;
		if (this.isHideProgressInfo) { //隐藏进度信息时只显示默认提示
			str_realtext = "系统正在处理,请稍候。。。";
		}
		else { //显示进度信息
			// A non-empty SYSPROPWAITINFO property replaces the text given through the constructor
			// or setWaitInfo.
			String str_sysprop_waitinfo = System.getProperty("SYSPROPWAITINFO"); //取系统变量定制信息
			if (str_sysprop_waitinfo == null || str_sysprop_waitinfo.equals("")) {
				str_realtext = str_waitinfo;
			}
			else {
				str_realtext = str_sysprop_waitinfo;
			}

		}

		// From the tenth tick on, the hint shows on even ticks only (10, 12, ...), so it blinks
		// every second.
		if (li_count >= 10 && (li_count % 2 == 0)) {
			str_realtext = str_realtext + "\r\n" + "提示:首次访问,或服务器重启过,加载会耗时一点!";
		}
		textArea.setText(str_realtext);

		this.setTitle(li_count + "秒");
	}

	/**
	 * 执行后台操作,完成后(无论是否出错)关闭窗口
	 */
	private void doAction() {
		try {
			// The event's source is this dialog, so the action can reach it, e.g. to call
			// setWaitInfo.
			splashAction.actionPerformed(new ActionEvent(this, 0, ""));
			this.closeWindow();
		}
		catch (Exception ex) {
			// Exceptions are printed rather than passed on; the dialog closes in both paths.
			ex.printStackTrace();
			this.closeWindow();
		}
	}

	/**
	 * 是否已真正关闭
	 * @return
	 */
	public boolean isRealDispose() {
		return realDispose;
	}
	
	/**
	 * 从一个输入中读取所有数据,转成byte[]对象..
	 * @param _ins
	 * @return
	 */
	private byte[] readFromInputStreamToBytes(InputStream _ins) {
		// A null stream, such as an absent resource, gives null without reading.
		if (_ins == null) {
			return null;
		}
		ByteArrayOutputStream bout = null;
		try {
			bout = new ByteArrayOutputStream();
			byte[] bys = new byte[2048];
			int pos = -1;
			while ((pos = _ins.read(bys)) != -1) {
				bout.write(bys, 0, pos);
			}
			return bout.toByteArray();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			try {
				bout.close();
			}
			catch (Exception e) {
			}
			try {
				_ins.close();
			}
			catch (Exception e) {
			}
		}
	}

}
