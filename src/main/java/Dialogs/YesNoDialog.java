/*
 * Yes/No confirmation whose title and message are bound to the given bindings, so both follow
 * changes such as a language switch. Yes sets result to true before closing; No and any other
 * close leave it false.
 */
package Dialogs;

import javafx.beans.binding.StringBinding;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class YesNoDialog extends BaseDialog {
    private boolean result = false;
    /**
     * The root is kept as a field so getRoot can hand the same pane to callers after construction.
     */
    private final VBox root = new VBox();

    public YesNoDialog(StringBinding title, StringBinding message) {
        Label titleLabel = new Label();
        titleLabel.textProperty().bind(title);
        Label messageLabel = getMessageLabel(new Label());
        messageLabel.textProperty().bind(message);

        Button yesButton = getI18NButton("yes");
        yesButton.setOnAction(event -> {
            result = true;
            close();
        });
        Button noButton = getI18NButton("no");
        noButton.setOnAction(event -> close());

        root.getChildren().addAll(getTopPane(titleLabel), messageLabel, getButtonPanel(noButton, yesButton));
        setRootPane(root);
    }

    public boolean isResult() {
        return result;
    }

    public VBox getRoot() {
        return root;
    }
}
