/*
 * E-mail dialog for complexes. The pane shows a recipient field prefilled from config, the
 * comma-joined names of the items, a hint label and Send. Send checks the recipient, disables
 * itself and runs sendMail in a daemon Task. sendMail builds an authenticated SMTP session from
 * config values and a multipart message with a text part and one attachment per item, then sends
 * it. The task's handlers close the dialog and report success, or the exception message, in a
 * snackbar.
 */
package Dialogs;

import Controllers.MainController;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;

import Helpers.ConfigPropertiesService;
import Helpers.I18N;
import Helpers.SaveLoadItemsService;

import jakarta.activation.DataHandler;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import sample.Main;

/**
 * Sends the complexes by e-mail, one .bin attachment per complex (the same bytes as "save to
 * file"), through the SMTP server and account of config.properties. The recipient is filled in
 * from the config key "email".
 */
public class MailerDialog extends BaseDialog {
    private final List<BaseItem<?>> items;
    private final MainController mainController;
    private final TextField recipientTextField = new TextField();
    /**
     * This label shows the hint for an empty recipient; it lives in the content box, so the hint
     * appears in place and the dialog stays open.
     */
    private final Label messageLabel = new Label();
    private final Button sendButton = getI18NButton("send");

    public MailerDialog(List<BaseItem<?>> items, MainController mainController) {
        this.items = items;
        this.mainController = mainController;

        // getRootPane reads items, so it must run after the fields are assigned above.
        setRootPane(getRootPane());
    }

    VBox getRootPane() {
        //----
        // Content: recipient and the attached complexes
        //----
        Label recipientLabel = getI18NLabel("email_recipient");
        recipientTextField.setId("recipient_text_field");
        recipientTextField.getStyleClass().add("simple_text-field_style");
        recipientTextField.setText(Main.getConfigPropertiesService().getEmail());
        Label attachmentsLabel = new Label(items.stream().map(BaseItem::getLocaleName).collect(Collectors.joining(", ")));
        attachmentsLabel.setWrapText(true);
        messageLabel.setWrapText(true);
        VBox contentBox = getContentBox(10, recipientLabel, recipientTextField, attachmentsLabel, messageLabel);

        //----
        // Button Panel
        //----
        sendButton.setId("send_button");
        sendButton.setOnAction(event -> sendAction());

        return new VBox(getTopPane(getI18NLabel("send_by_email")), contentBox, getButtonPanel(sendButton));
    }

    // an empty recipient is refused; otherwise the mail is sent off the FX thread and the dialog
    // closes, with the result in a snackbar
    private void sendAction() {
        // The text is trimmed so spaces alone count as empty; for example, "  " becomes "" and
        // shows the hint.
        String recipient = recipientTextField.getText().trim();
        if (recipient.isEmpty()) {
            messageLabel.setText(I18N.get("enter_the_recipient_email", true));
            return;
        }
        // Send is disabled before the task starts so repeated clicks cannot send twice; it is
        // never enabled again because both handlers close the dialog.
        sendButton.setDisable(true);
        Task<Void> sendTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                sendMail(recipient);
                return null;
            }
        };
        sendTask.setOnSucceeded(event -> {
            close();
            mainController.getSnackBarService().getInformationSnackBar(I18N.get("email_was_sent", true));
        });
        sendTask.setOnFailed(event -> {
            close();
            mainController.getSnackBarService().getWarningSnackBar(sendTask.getException().getMessage());
        });
        Thread thread = new Thread(sendTask);
        // The thread is a daemon, so an unfinished send does not keep the JVM running after the
        // application exits.
        thread.setDaemon(true);
        thread.start();
    }

    private void sendMail(String recipient) throws Exception {
        ConfigPropertiesService config = Main.getConfigPropertiesService();
        Properties properties = new Properties();
        properties.put("mail.smtp.host", config.getEmailServer());
        properties.put("mail.smtp.port", config.getEmailPort());
        properties.put("mail.smtp.auth", "true");
        // With mail.smtp.auth set to true, the session asks this Authenticator for the configured
        // address and password when it logs in.
        Session session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(config.getEmailAddress(), config.getEmailPassword());
            }
        });

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        // The body lists one name per line, while the subject below joins the same names with
        // commas.
        textPart.setText(items.stream().map(BaseItem::getLocaleName).collect(Collectors.joining("\n")), "UTF-8");
        multipart.addBodyPart(textPart);
        for (BaseItem<?> item : items) {
            MimeBodyPart attachment = new MimeBodyPart();
            // Each item is cast to ComplexModel; an item of another type throws ClassCastException
            // here, which fails the task and reaches the warning snackbar.
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(SaveLoadItemsService.getComplexBytes((ComplexModel) item), "application/octet-stream")));
            attachment.setFileName(SaveLoadItemsService.getFileName((ComplexModel) item));
            multipart.addBodyPart(attachment);
        }

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(config.getEmailAddress()));
        // InternetAddress.parse accepts a comma-separated list, so several recipients can be
        // typed; a malformed address throws and fails the task.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
        message.setSubject(config.getApplicationName() + ": " + items.stream().map(BaseItem::getLocaleName).collect(Collectors.joining(", ")), "UTF-8");
        message.setContent(multipart);
        // Transport.send connects with the session's properties, sends the message and closes the
        // connection.
        Transport.send(message);
    }
}
