package Dialogs;

import Controllers.MainController;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;

import Helpers.ConfigPropertiesService;
import Helpers.I18N;
import Helpers.SaveLoadItemsService;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import sample.Main;

/**
 * Sends the complexes by e-mail, one .bin attachment per complex (the same bytes as "save to
 * file"), through the SMTP server and account of config.properties. The recipient is filled in
 * from the config key "email".
 */
public class MailerDialog extends Stage {
    private final List<BaseItem<?>> items;
    private final MainController mainController;
    private final TextField recipientTextField = new TextField();
    private final Label messageLabel = new Label();
    private final Button sendButton = new Button();

    public MailerDialog(List<BaseItem<?>> items, MainController mainController) {
        super(StageStyle.TRANSPARENT);
        initOwner(Main.getPrimaryStage());
        initModality(Modality.APPLICATION_MODAL);
        this.items = items;
        this.mainController = mainController;

        VBox root = getRootPane();
        BorderlessScene scene = new BorderlessScene(this, StageStyle.TRANSPARENT, root);
        scene.getStylesheets().add(getClass().getResource("/styles/main_style.css").toExternalForm());

        scene.setFill(Color.TRANSPARENT);
        scene.removeDefaultCSS();
        scene.setSnapEnabled(true);
        scene.setResizable(false);
        setScene(scene);
    }

    VBox getRootPane() {
        VBox root = new VBox();
        root.getStyleClass().add("dialog_scene_root_pane");
        root.setStyle("-fx-pref-width: 680px");

        //----
        // Content: recipient and the attached complexes
        //----
        Label recipientLabel = new Label();
        recipientLabel.textProperty().bind(I18N.createStringBinding("email_recipient", true));
        recipientTextField.setId("recipient_text_field");
        recipientTextField.getStyleClass().add("simple_text-field_style");
        recipientTextField.setText(Main.getConfigPropertiesService().getEmail());
        Label attachmentsLabel = new Label(items.stream().map(BaseItem::getLocaleName).collect(Collectors.joining(", ")));
        attachmentsLabel.setWrapText(true);
        messageLabel.setWrapText(true);
        VBox contentBox = new VBox(10, recipientLabel, recipientTextField, attachmentsLabel, messageLabel);
        VBox.setMargin(contentBox, new Insets(30, 30, 0, 30));

        //----
        // Button Panel
        //----
        sendButton.setId("send_button");
        sendButton.textProperty().bind(I18N.createStringBinding("send", true));
        sendButton.getStyleClass().add("dialog_save_button_style");
        sendButton.setOnAction(event -> sendAction());
        HBox buttonPanel = new HBox(sendButton);
        buttonPanel.setAlignment(Pos.CENTER);
        VBox.setMargin(buttonPanel, new Insets(40, 0, 28, 0));

        root.getChildren().addAll(getTopPane(), contentBox, buttonPanel);
        return root;
    }

    HBox getTopPane() {
        Label titleLabel = new Label();
        titleLabel.getStyleClass().add("dialog_title_Label");
        titleLabel.textProperty().bind(I18N.createStringBinding("send_by_email", true));
        HBox.setMargin(titleLabel, new Insets(0, 0, 0, 20));
        HBox leftNodes = new HBox(titleLabel);
        leftNodes.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(leftNodes, Priority.ALWAYS);

        Button closeButton = new Button();
        closeButton.getStyleClass().add("close_button");
        closeButton.setOnAction(event -> close());
        HBox.setMargin(closeButton, new Insets(0, 24, 0, 0));

        HBox topPane = new HBox(leftNodes, closeButton);
        topPane.getStyleClass().add("dialog_top_pane_style");
        return topPane;
    }

    // an empty recipient is refused; otherwise the mail is sent off the FX thread and the dialog
    // closes, with the result in a snackbar
    private void sendAction() {
        String recipient = recipientTextField.getText().trim();
        if (recipient.isEmpty()) {
            messageLabel.setText(I18N.get("enter_the_recipient_email", true));
            return;
        }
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
        thread.setDaemon(true);
        thread.start();
    }

    private void sendMail(String recipient) throws Exception {
        ConfigPropertiesService config = Main.getConfigPropertiesService();
        Properties properties = new Properties();
        properties.put("mail.smtp.host", config.getEmailServer());
        properties.put("mail.smtp.port", config.getEmailPort());
        properties.put("mail.smtp.auth", "true");
        Session session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(config.getEmailAddress(), config.getEmailPassword());
            }
        });

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(items.stream().map(BaseItem::getLocaleName).collect(Collectors.joining("\n")), "UTF-8");
        multipart.addBodyPart(textPart);
        for (BaseItem<?> item : items) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(SaveLoadItemsService.getComplexBytes((ComplexModel) item), "application/octet-stream")));
            attachment.setFileName(SaveLoadItemsService.getFileName((ComplexModel) item));
            multipart.addBodyPart(attachment);
        }

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(config.getEmailAddress()));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
        message.setSubject(config.getApplicationName() + ": " + items.stream().map(BaseItem::getLocaleName).collect(Collectors.joining(", ")), "UTF-8");
        message.setContent(multipart);
        Transport.send(message);
    }
}
