package cn.zalrator.util.javaUtil;

import cn.zalrator.util.javaUtil.annotation.EmailCallBack;

import com.sun.mail.pop3.POP3Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 邮件工具类<p>
 * 
 *			 1.添加附件<p>
 *			 2.直接调用：<p>
 *					sendEmail(String sendUserName, String sendPassword,
 *								String sendTitle, String sendText,
 *								String... sendTo);<p>
 *			  3.定制化：<p>
 *					EmailUtil emailUtil = new EmailUtil(String sendUserName, String sendPassword)<p>
 *								配置SMTP服务器具体设置：<p>
 *					emailUtil.setCharset(String charset); 默认：gbk<p>
 *							emailUtil.setHost(String host);example: smtp.qq.com smtp.163.com<p>
 *							emailUtil.setPort(String port);example: 25,465standby,qq=587   nullable Default=25<p>
 *				其他注意说明：定制化方法使用的前提是你的服务器地址能使用(除qq，网易等，其他邮箱待定),如果你的邮箱不确定，请使用定制化方法<p>
 */
public class EmailUtil {
	
	private  String username;

	private  String host;

	/**
	 * Also used as a protocol name: send puts it into mail.transport.protocol, and readEmail uses
	 * it as the store protocol and property prefix ("pop3").
	 */
	private  String port;

	private  String password;
	
	/**
	 * Applied as the charset in the text/html content type of the body.
	 */
	private  String charset = "gbk";

	// 端口号
	private int portNo;

	/**
	 * @param username       发送者邮箱号
	 * @param password       发送者邮箱密码
	 */
	public EmailUtil(String username, String password) {
		super();
		this.username = username;
		this.password = password;
		// Host and port are derived from the address domain; this throws when there is no "@".
		Map<String, String> map = getPort(username);
		this.port = map.get("port");
		this.host = map.get("host");
	}

	/**
	 * 自定义SMTP服务器
	 * 
	 * @param username       发送者邮箱号
	 * @param password       发送者邮箱密码
	 * @param host                      SMTP服务器地址
	 * @param port                      SMTP服务器端口号
	 */
	public EmailUtil(String username, String password, String host, String port) {
		super();
		this.username = username;
		this.password = password;
		this.host = host;
		this.port = port;
	}

	public int getPortNo() {
		// Only "pop3" sets 995. Otherwise portNo stays 0 unless setPortNo is called.
		if (port.equals("pop3")) {
			setPortNo(995);
		}
		return portNo;
	}

	public void setPortNo(int portNo) {
		this.portNo = portNo;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHost() {
		// Thrown here so the message names the field to set, instead of failing later inside
		// Properties.
		if (host == null) {
			throw new NullPointerException(
					"the field [host] must not be null ,please set the [SMTP] server host,example:smtp.163.com");
		}
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		if (port == null) {
			throw new NullPointerException(
					"the field [port] must not be null,please set the [SMTP] server port,example:stand by SSL = 465,QQ = 587,default = 25");
		}
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 邮件发送<p>
	 * 自动断定用户邮箱SMTP服务器规则<p>
	 * 说明：并非所有邮箱都支持<p> 
	 * 能支持网上市面上常用[qq,网易...]等邮箱，并且正常使用的情况下能登录<p> 
	 * SSL = 465,QQ = 587,default = 25 <p>
	 * @param username       发送者邮箱号
	 * @param password       发送者邮箱密码
	 * @param title          发送的标题
	 * @param text           发送消息内容 ,允许包含html标签
	 * @param sendTo         接收者邮箱(多个请拆分成每一个邮箱地址，并且使用,隔开)
	 */
	public static void sendEmail(String username, String password, String title, String text,
			String... sendTo) {
		send(new EmailUtil(username, password), new File[] {}, title, text, sendTo);
	}

	/**
	 * 邮件发送附件<p>
	 * 自动断定用户邮箱SMTP服务器规则<p>
	 * 说明：并非所有邮箱都支持<p> 
	 * 能支持网上市面上常用[qq,网易...]等邮箱，并且正常使用的情况下能登录<p> 
	 * SSL = 465,QQ = 587,default = 25 <p>
	 * 
	 * @param username       发送者邮箱号
	 * @param password       发送者邮箱密码
	 * @param title          发送的标题
	 * @param text           发送消息内容[允许有网页跳转标签等等...]
	 * @param file           发送附件
	 * @param sendTo         接收者邮箱(多个请拆分成每一个邮箱地址，并且使用,隔开)
	 */
	public static void sendEmail(String username, String password, String title, String text, File[] file,
			String... sendTo) {
		send(new EmailUtil(username, password), file, title, text, sendTo);
	}

	/**
	 * 邮件发送定制化<p>
	 * 自动断定用户邮箱SMTP服务器规则<p>
	 * 说明：并非所有邮箱都支持<p> 
	 * 能支持网上市面上常用[qq,网易...]等邮箱，并且正常使用的情况下能登录，能登录，能登录<p> 
	 * 当然主要是重要的话说三遍<p>
	 * SSL = 465,QQ = 587,default = 25 <p>
	 * 
	 * 配置SMTP服务器具体设置：<p>
	 * emailUtil.setCharset(String charset); 默认：gbk<p>
	 * emailUtil.setHost(String host);example: smtp.qq.com smtp.163.com<p>
	 * emailUtil.setPort(String port);example: 25,465standby,qq=587   nullable Default=25<p>
	 * 
	 * 其他注意说明：定制化方法使用的前提是你的服务器地址能使用(除qq，网易等，其他邮箱待定),如果你的邮箱不确定，请使用定制化方法<p>
	 * 
	 * @param ea             发送者邮箱配置
	 * @param title          发送的标题
	 * @param text           发送消息内容
	 * @param file           发送附件
	 * @param sendTo         接收者邮箱(多个请拆分成每一个邮箱地址，并且使用,隔开)
	 */
	public static void sendEmail(EmailUtil ea , String title, String text, File[] file, String... sendTo) {
		send(ea, file, title, text, sendTo);
	}
	
	/**
	 * 邮件发送定制化<p>
	 * 自动断定用户邮箱SMTP服务器规则<p>
	 * 说明：并非所有邮箱都支持<p> 
	 * 能支持网上市面上常用[qq,网易...]等邮箱，并且正常使用的情况下能登录，能登录，能登录<p> 
	 * 当然主要是重要的话说三遍<p>
	 * SSL = 465,QQ = 587,default = 25 <p>
	 * 
	 * 配置SMTP服务器具体设置：<p>
	 * emailUtil.setCharset(String charset); 默认：gbk<p>
	 * emailUtil.setHost(String host);example: smtp.qq.com smtp.163.com<p>
	 * emailUtil.setPort(String port);example: 25,465standby,qq=587   nullable Default=25<p>
	 * 
	 * 其他注意说明：定制化方法使用的前提是你的服务器地址能使用(除qq，网易等，其他邮箱待定),如果你的邮箱不确定，请使用定制化方法<p>
	 * 
	 * @param ea             发送者邮箱配置
	 * @param title          发送的标题
	 * @param text           发送消息内容
	 * @param sendTo         接收者邮箱(多个请拆分成每一个邮箱地址，并且使用,隔开)
	 */
	public static void sendEmail(EmailUtil ea , String title, String text, String... sendTo) {
		send(ea, new File[] {}, title, text, sendTo);
	}

	
	private static void send(EmailUtil ea, File[] files, String title, String text, String[] sendTo) {
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.auth", "true");
		properties.setProperty("mail.transport.protocol", ea.getPort());
		properties.setProperty("mail.host", ea.getHost());
		// SMTP connects to the port field: 465 is SSL from the start, other ports (25, 587) start in
		// plain text and switch to TLS when the server offers it.
		if ("465".equals(ea.getPort())) {
			properties.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			properties.setProperty("mail.smtp.socketFactory.port", "465");
		}
		properties.setProperty("mail.smtp.starttls.enable", "true");
		properties.setProperty("mail.smtp.port", ea.getPort());
		// Credentials are copied when the session is built, so later setter calls on ea do not
		// affect this session.
		Session session = Session.getInstance(properties, new Authenticator() {
			String sendUserName = ea.getUsername();
			String sendPassword = ea.getPassword();

			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(sendUserName, sendPassword);
			}
		});
		// 调试输出会包含登录凭据
		session.setDebug(false);
		// 邮件消息对象
		MimeMessage msg = new MimeMessage(session);
		// 邮件内容
		// 附件
		MimeMultipart msgMultipart = new MimeMultipart("mixed");
		// An empty array adds no attachments. A failing attachment is printed and skipped, and the
		// message is still sent without it.
		for (int i = 0; i < files.length; i++) {
			// 附件
			MimeBodyPart attch1 = new MimeBodyPart();
			String path = files[i].getAbsolutePath();
			DataSource ds1 = new FileDataSource(path);
			DataHandler dh1 = new DataHandler(ds1);
			try {
				attch1.setDataHandler(dh1);
				// The attachment name is the part of the path after the last separator.
				attch1.setFileName(path.substring(path.lastIndexOf(File.separator) + 1, path.length()));// 附件文件名
				msgMultipart.addBodyPart(attch1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 邮件内容1
		MimeBodyPart content = new MimeBodyPart();
		// 设置发件人
		try {
			msg.setFrom(ea.getUsername());
			msg.setSubject(title);// 邮件主题
			// 设置收件人
			InternetAddress[] ins = new InternetAddress[sendTo.length];
			for (int i = 0; i < ins.length; i++) {
				InternetAddress in = new InternetAddress(sendTo[i]);
				ins[i] = in;
			}
			// Every recipient is parsed first. One malformed address throws a MessagingException,
			// which is logged and rethrown, and nothing is sent.
			msg.setRecipients(MimeMessage.RecipientType.TO, ins);
			// 邮件描述信息
			msg.setContent(msgMultipart);
			// The body part is appended after the attachments, so it is the last part of the mixed
			// multipart.
			msgMultipart.addBodyPart(content);
		} catch (MessagingException e) {
			//邮件发送失败
			LoggerUtil.error(EmailUtil.class, "user of [" + ea.getUsername() + "] send email failed", e);
			throw new RuntimeException(e);
		}
		// 邮件已关联文件
		MimeMultipart bodyMultipart = new MimeMultipart("related");
		MimeBodyPart htmlPart = new MimeBodyPart();
		try {
			content.setContent(bodyMultipart);
			bodyMultipart.addBodyPart(htmlPart);
			htmlPart.setContent(text, "text/html;charset=" + ea.getCharset());
			// Headers are updated from the final content tree before sending.
			msg.saveChanges();
		} catch (MessagingException e) {
			LoggerUtil.error(EmailUtil.class, "user of [" + ea.getUsername() + "] send email failed", e);
			throw new RuntimeException(e);
		}
		// 发送
		try {
			Transport.send(msg);
			LoggerUtil.debug(EmailUtil.class, "user of [" + ea.getUsername() + " send email to [" + JsonUtil.beanToJson(sendTo) + "] success");
		} catch (Exception e) {
			LoggerUtil.error(EmailUtil.class, "user of [" + ea.getUsername() + "] send email failed", e);
			throw new RuntimeException(e);
		}
	}

	// 自动适配邮箱包[只能适配大邮箱并且能使用SMTP的]
	private static Map<String, String> getPort(String username) {
		if (username == null || (!username.contains("@"))) {
			throw new RuntimeException("the email flag @ not found with the username ["+username+"],please use the mothed of sendEmail(EasyEmailUtil ea, String title, String text, File[] file,String... sendTo)");
		}
		Map<String, String> result = new HashMap<>();
		if (username.endsWith("@qq.com")) {
			result.put("host", "smtp.qq.com");
			result.put("port", "587");
		} else {
			String host = username.substring(username.indexOf("@") + 1);
			result.put("host", "smtp." + host);
			result.put("port", "25");
		}
		return result;
	}
	
	public static EmailMessage readEmail(String username,String password) {
		// With length -1 the range collapses to the newest message, so the list holds at most one
		// element; an empty inbox gives null.
		return readEmail(username, password, -1, null).stream().findFirst().orElse(null);
	}
	
	public static EmailMessage readEmail(String username,String password,EmailCallBack call) {
		return readEmail(username, password, -1, call).stream().findFirst().orElse(null);
	}
	
	public static List<EmailMessage> readEmail(String username,String password,int length,EmailCallBack call){
		if (!username.contains("@")) {
			throw new RuntimeException("the email flag @ not found with the username ["+username+"],please use the mothed of readEmail(EasyEmailUtil ea,int start,int end,EmailCallBack call)");
		}
		String str = username.substring(username.indexOf("@") + 1);
		// "pop3" as the port makes getPortNo return 995 and selects the pop3 store.
		EmailUtil ea = new EmailUtil(username, password, "pop." + str, "pop3");
		return readEmail(ea, -1, length, call);
	}
	
	public static List<EmailMessage> readEmail(EmailUtil ea,int start,int end,EmailCallBack call){
		String protocol = ea.getPort();
		String host = ea.getHost();
		int port = ea.getPortNo();
		String username = ea.getUsername();
		String password = ea.getPassword();
		// 以上主机名、端口号等参数根据实际情况设置
		Properties props = new Properties();
		// Keys are built from the protocol name, for example mail.pop3.ssl.enable.
		props.put("mail." + ea.getPort() + ".ssl.enable", true);
		props.put("mail." + ea.getPort() + ".host", host);
		props.put("mail." + ea.getPort() + ".port", port);
		// A session of its own: the JVM-wide default session keeps the properties of whoever made
		// it first, so a later host or account would be ignored.
		Session session = Session.getInstance(props);
		Store store = null;
		Folder folder = null;
		List<EmailMessage> result = new ArrayList<>();
		try {
			// 根据会话对象获取存储对象
			store = session.getStore(protocol);
			// 连接到邮件服务器
			store.connect(username, password);
			// 获得邮箱内的邮件夹Folder对象，以"只读"打开
			folder = store.getFolder("INBOX");
			// 以只读模式打开邮件夹
			folder.open(Folder.READ_ONLY);
			// 获取收件箱内邮件篇数
			int size = folder.getMessageCount();
			// Message numbers are 1-based. A negative start means "the last `end` messages": with
			// size 50 and end 10, the range is 41..50. An end above size gives every message; an end
			// below 1 gives the newest.
			if (start < 0) {
				start = end >= 1 ? Math.max(size - end + 1, 1) : size;
				end = size;
			}
			// end is clamped to the mailbox size.
			if (end > size || end < start) {
				end = size;
			}
			// An end of 1 or less reads only the newest message.
			if (end <= 1) {
				start = size;
				end = size;
			}
			// An empty inbox has no message 0 to read.
			Message[] messages = size == 0 ? new Message[0] : folder.getMessages(start, end);
			for (int i = 0; i < messages.length; i++) {
				EmailMessage mess = new EmailMessage();
				Message message = messages[i];
				// 发件人
				String from = message.getFrom()[0].toString();
				// 邮件标题
				String subject = message.getSubject();
				// 发送时间
				Date date = message.getSentDate();
				mess.setFrom(from);
				mess.setReciveTime(date);
				mess.setTitle(subject);
				// For multipart mail the first text part found through nested multiparts is stored.
				mess.setContent(getText(message));
				result.add(mess);
				if (call != null) {
					// The callback receives the raw Message while the folder is still open.
					call.call(message);
				}
			}
		} catch (Exception e) {
			LoggerUtil.error(EmailUtil.class, "user of [" + ea.getUsername() + "] read email failed", e);
			throw new RuntimeException(e);
		} finally {
			// The folder is closed without expunge before the store, and only if each was created.
			try {
				if (folder != null) {
					folder.close(false);
				}
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}
	
	// The first text part of a part, searched through nested multiparts and past attachments;
	// null when there is none
	private static String getText(Part part) throws MessagingException, IOException {
		if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			return null;
		}
		if (part.isMimeType("text/*")) {
			return part.getContent().toString();
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String text = getText(multipart.getBodyPart(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}

	public static class EmailMessage{
		//发件人
		private String from;
		//邮件标题
		private String title;
		//收件时间
		private Date reciveTime;
		//内容
		private String content;
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public Date getReciveTime() {
			return reciveTime;
		}
		public void setReciveTime(Date reciveTime) {
			this.reciveTime = reciveTime;
		}
		public String getContent() {
			return content;
		}
		public void setContent(String content) {
			this.content = content;
		}
	}
	
	public static void main(String[] args) {
		EmailCallBack callBack = new EmailCallBack() {
			@Override
			public void call(Message message) {
				try {
					message.getContent();
					POP3Message pop3Message = (POP3Message)message;
					InputStream inputStream = pop3Message.getMimeStream();
					byte[] bytes = IOUtil.inputToByte(inputStream);
					try (FileOutputStream out = new FileOutputStream(new File("D://email.html"))) {
						out.write(bytes);
						out.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
		};
		EmailMessage message = EmailUtil.readEmail("user@mail.example", "PASSWORD_PLACEHOLDER",callBack);
		System.out.println(message);
	}
}
