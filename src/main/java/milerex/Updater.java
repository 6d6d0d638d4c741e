package milerex;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Updater.java
 *
 * Local FTP server from which the WiFi module fetches its firmware update: anonymous, read-only,
 * serving config/ftp_home/public.
 */
public final class Updater {

	/** The FTP port the module is pointed at. */
	public int port = 21;

	private FtpServer server;

	/** Prepares the server (stopping one started before). */
	public void init() {
		if (server != null) server.stop();
		File root = new File(Global.configDir + "/ftp_home/public");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(root.getAbsolutePath());
		try {
			factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
			factory.getUserManager().save(user);
		} catch (Exception e) {
			Global.logger.error(e, "FTP server: user setup failed!");
		}
		server = factory.createServer();
		Global.logger.info("FTP server prepared on port " + port + ", serving " + root.getAbsolutePath());
	}

	public void start() {
		try {
			server.start();
			Global.logger.info("FTP server started.");
		} catch (Exception e) {
			Global.logger.error(e, "FTP server start failed!");
		}
	}
}
