/*
 * Checks the complex file and mail paths: a complex saved as .bin is loaded by BinConverter and
 * added to the user list unchanged, files with an empty or older JSON copy after the binary part
 * still read back their rows, a non-program file yields null, and MailerDialog sends each complex
 * as a .bin attachment. A GreenMail SMTP server is started on the host and port of the program's
 * config, with the config's account, so the dialog's mail arrives in it; complexWithTwoPrograms,
 * assertSameComplex and frequencies build and compare the complexes.
 */
import Controllers.MainController;

import Converters.Z4.BinConverter;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Dialogs.MailerDialog;

import Helpers.ConfigPropertiesService;
import Helpers.SaveLoadItemsService;
import Helpers.StaticHelpers;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;
import testsupport.RunningProgram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 7: export then import of a complex gives the same complex, in a file named safely from
 * the complex name; the mail dialog sends one .bin attachment per complex to the SMTP server of
 * the config (here an in-process GreenMail); an empty recipient sends nothing.
 */
class ExportImportMailTest {
    private static MainController mainController;
    private static GreenMail greenMail;

    @TempDir
    Path directory;

    @BeforeAll
    static void start() throws Exception {
        // The program starts first, because its config supplies the mail server settings below.
        mainController = RunningProgram.start();
        ConfigPropertiesService config = Main.getConfigPropertiesService();
        greenMail = new GreenMail(new ServerSetup(Integer.parseInt(config.getEmailPort()), config.getEmailServer(), ServerSetup.PROTOCOL_SMTP));
        // The account uses the config's address as login, with the config's password.
        greenMail.setUser(config.getEmailAddress(), config.getEmailAddress(), config.getEmailPassword());
        greenMail.start();
    }

    @AfterAll
    static void stop() {
        greenMail.stop();
    }

    /**
     * Builds two programs of three rows each; for program 1, row 2 the first channel is "112" with
     * 12 s, the second "2.5-5" with 20 s and the third "3" with 31 s.
     */
    static ComplexModel complexWithTwoPrograms(String name) {
        ComplexModel complexModel = new ComplexModel();
        complexModel.setName(name);
        complexModel.setLocaleName(name);
        for (int p = 0; p < 2; p++) {
            ProgramModel programModel = new ProgramModel(name + " program " + p);
            for (int f = 0; f < 3; f++) {
                programModel.addChild(new FrequencyModel("1" + p + f, "2.5-5", "3", 10 + f, 20, 30 + p));
            }
            complexModel.addChild(programModel);
        }
        return complexModel;
    }

    /**
     * Compares the locale names, the program count and each program's rows as text, so any change
     * of value or duration shows.
     */
    static void assertSameComplex(ComplexModel expected, ComplexModel actual) {
        assertEquals(expected.getLocaleName(), actual.getLocaleName());
        assertEquals(expected.getChildList().size(), actual.getChildList().size());
        for (int p = 0; p < expected.getChildList().size(); p++) {
            assertEquals(expected.getChildList().get(p).getLocaleName(), actual.getChildList().get(p).getLocaleName());
            assertEquals(frequencies(expected.getChildList().get(p)), frequencies(actual.getChildList().get(p)));
        }
    }

    // the channel values and durations of each frequency
    static List<String> frequencies(ProgramModel programModel) {
        return programModel.getChildList().stream().map(f -> f.getFirstChannelValue() + "/" + f.getFirstChannelDuration() + " "
                + f.getSecondChannelValue() + "/" + f.getSecondChannelDuration() + " " + f.getThirdChannelValue() + "/" + f.getThirdChannelDuration())
                .collect(Collectors.toList());
    }

    @Test
    void exportedComplexImportsAsTheSameComplex() throws Exception {
        // The name holds ':' and '/', which the expected file name below has as '_'.
        ComplexModel complexModel = complexWithTwoPrograms("Exported: A/B");
        SaveLoadItemsService.saveComplexToFile(complexModel, directory.toString());

        // as loadFileAction does with the chosen file, named safely from the complex name
        ComplexModel imported = new BinConverter().loadComplexFromFile(directory.resolve("Exported_ A_B.bin").toFile());
        // The locale name is set on the loaded complex before it is added to the list.
        StaticHelpers.setBaseItemLocaleName(imported);
        RunningProgram.onFx(() -> {
            mainController.getUserComplexListController().addComplexListToList(List.of(imported));
            return null;
        });

        // The complex must be in the user list and must have been given a positive id.
        assertTrue(mainController.getUserFullComplexList().contains(imported));
        assertTrue(imported.getId() > 0);
        assertSameComplex(complexModel, imported);
    }

    // a one-program complex saved as .bin with the given text in place of the JSON copy
    private ComplexModel loadedWithCopy(ProgramModel programModel, String copy) throws Exception {
        ComplexModel complexModel = new ComplexModel();
        complexModel.addChild(programModel);
        Path file = directory.resolve("copy.bin");
        // Arrays.copyOf cuts the saved bytes to the length of the binary conversion alone, so only
        // the given copy text follows it.
        Files.write(file, Arrays.copyOf(SaveLoadItemsService.getComplexBytes(complexModel), new BinConverter().convertToBin(complexModel).size()));
        Files.writeString(file, copy, StandardOpenOption.APPEND);
        return new BinConverter().loadComplexFromFile(file.toFile());
    }

    @Test
    void fileWithoutTheJsonCopyReadsBackItsSteps() throws Exception {
        ProgramModel programModel = new ProgramModel("Steps");
        // 2.3 * 100 is just under 230 in floating point; only the second channel slides
        programModel.addChild(new FrequencyModel("2.3", "10.0-20.0", "0.0", 20, 20, 0));

        // An empty copy leaves the rows to be read from the binary part only.
        assertEquals(frequencies(programModel), frequencies(loadedWithCopy(programModel, "").getChildList().get(0)));
    }

    @Test
    void olderJsonCopyKeepsTheSecondChannel() throws Exception {
        ProgramModel programModel = new ProgramModel("Older");
        programModel.addChild(new FrequencyModel("100.0", "200.0", "0.0", 10, 20, 0));
        // the copy as older versions wrote it, with the channels under their former names
        String olderCopy = "{\"childList\":[{\"name\":\"Older\",\"childList\":[{\"electrodesValue\":\"100.0\",\"electrodesDuration\":10,"
                + "\"inductorValue\":\"200.0\",\"inductorDuration\":20,\"outputType\":0,\"slideValue\":0,\"slideSecondValue\":0,"
                + "\"polarityValue\":0,\"modulationValue\":false}]}]}";

        // The copy uses the former channel names, and the second channel must still come back with
        // its value and duration.
        assertEquals(frequencies(programModel), frequencies(loadedWithCopy(programModel, olderCopy).getChildList().get(0)));
    }

    @Test
    void fileThatIsNotABinComplexIsSkipped() throws Exception {
        File notes = directory.resolve("notes.bin").toFile();
        Files.writeString(notes.toPath(), "not a program file");

        // A file holding plain text is not read as a complex.
        assertNull(new BinConverter().loadComplexFromFile(notes));
    }

    @Test
    void mailCarriesOneBinAttachmentPerComplex() throws Exception {
        List<BaseItem<?>> complexes = List.of(complexWithTwoPrograms("First"), complexWithTwoPrograms("Second"));
        MailerDialog dialog = RunningProgram.onFx(() -> {
            MailerDialog mailerDialog = new MailerDialog(complexes, mainController);
            mailerDialog.show();
            ((Button) mailerDialog.getScene().lookup("#send_button")).fire();
            return mailerDialog;
        });

        // Waits up to 10 s for one message.
        assertTrue(greenMail.waitForIncomingEmail(10_000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        // The recipient must be the config's e-mail address.
        assertEquals(Main.getConfigPropertiesService().getEmail(), message.getAllRecipients()[0].toString());
        Multipart multipart = (Multipart) message.getContent();
        int attachments = 0;
        for (int i = 0; i < multipart.getCount(); i++) {
            Part part = multipart.getBodyPart(i);
            // Only parts marked as attachments are counted; each is saved and loaded back, and its
            // order must follow the complexes.
            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                File file = directory.resolve(part.getFileName()).toFile();
                Files.write(file.toPath(), part.getInputStream().readAllBytes());
                assertSameComplex((ComplexModel) complexes.get(attachments++), new BinConverter().loadComplexFromFile(file));
            }
        }
        assertEquals(2, attachments);
        // After a short wait the dialog must have closed itself once sent.
        Thread.sleep(500);
        assertTrue(!RunningProgram.onFx(dialog::isShowing));
    }

    @Test
    void emptyRecipientSendsNothing() throws Exception {
        // The count before sending; it must not grow.
        int received = greenMail.getReceivedMessages().length;
        MailerDialog dialog = RunningProgram.onFx(() -> {
            MailerDialog mailerDialog = new MailerDialog(List.of(complexWithTwoPrograms("Kept")), mainController);
            mailerDialog.show();
            ((TextField) mailerDialog.getScene().lookup("#recipient_text_field")).setText(" ");
            ((Button) mailerDialog.getScene().lookup("#send_button")).fire();
            return mailerDialog;
        });

        // Two seconds are given for a message that must not arrive; the dialog stays open and is
        // closed here so no window is left behind.
        Thread.sleep(2000);
        assertEquals(received, greenMail.getReceivedMessages().length);
        assertTrue(RunningProgram.onFx(dialog::isShowing));
        RunningProgram.onFx(() -> {
            dialog.close();
            return null;
        });
    }
}
