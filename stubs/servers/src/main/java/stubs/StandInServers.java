package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * STAND-IN, not the real servers: the program's mail server and update server cannot be had
 * here, so this launcher starts local ones on 127.0.0.1 with the settings of the program's
 * config.properties:
 * - a GreenMail SMTP server on email_server:email_port with the account email_address /
 *   email_password; it prints each message it receives;
 * - an Apache FtpServer on the host:port of "server" with server_login / server_password, serving
 *   the folder stubs/ftp (update, firmware and system files).
 * Arguments: the config.properties path and the FTP root folder (set in this folder's pom.xml).
 */
public class StandInServers {

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream inputStream = new FileInputStream(args[0])) {
            config.load(inputStream);
        }

        GreenMail greenMail = new GreenMail(new ServerSetup(Integer.parseInt(config.getProperty("email_port")), config.getProperty("email_server"), ServerSetup.PROTOCOL_SMTP));
        greenMail.setUser(config.getProperty("email_address"), config.getProperty("email_address"), config.getProperty("email_password"));
        greenMail.start();
        System.out.println("SMTP stand-in on " + config.getProperty("email_server") + ":" + config.getProperty("email_port"));

        String[] server = config.getProperty("server").split(":");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress(server[0]);
        listenerFactory.setPort(server.length > 1 ? Integer.parseInt(server[1]) : 21);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName(config.getProperty("server_login"));
        user.setPassword(config.getProperty("server_password"));
        user.setHomeDirectory(new File(args[1]).getCanonicalPath());
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer ftpServer = serverFactory.createServer();
        ftpServer.start();
        System.out.println("FTP stand-in on " + config.getProperty("server") + " serving " + user.getHomeDirectory());

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ftpServer.stop();
            greenMail.stop();
        }));

        int printed = 0;
        while (true) {
            MimeMessage[] messages = greenMail.getReceivedMessages();
            for (; printed < messages.length; printed++) {
                printMessage(messages[printed]);
            }
            Thread.sleep(500);
        }
    }

    private static void printMessage(MimeMessage message) throws Exception {
        System.out.println("---- mail received ----");
        System.out.println("From: " + Arrays.toString(message.getFrom()));
        System.out.println("To: " + Arrays.toString(message.getAllRecipients()));
        System.out.println("Subject: " + message.getSubject());
        if (message.getContent() instanceof Multipart) {
            Multipart multipart = (Multipart) message.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                Part part = multipart.getBodyPart(i);
                if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                    System.out.println("Attachment: " + part.getFileName() + " (" + part.getInputStream().readAllBytes().length + " bytes)");
                } else {
                    System.out.println(part.getContent());
                }
            }
        } else {
            System.out.println(message.getContent());
        }
    }
}
