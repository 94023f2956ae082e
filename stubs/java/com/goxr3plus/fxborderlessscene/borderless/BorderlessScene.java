/*
 * Stand-in for the borderless-window library (FX-BorderlessScene), which no package registry serves.
 * It is not the library: only the members that the program calls, written from those calls.
 * A Scene for an undecorated stage whose content moves the stage when dragged.
 */
package com.goxr3plus.fxborderlessscene.borderless;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class BorderlessScene extends Scene {
    private final Stage stage;
    private boolean snapEnabled;
    private double dragOffsetX;
    private double dragOffsetY;

    public BorderlessScene(Stage stage, StageStyle stageStyle, Parent root) {
        super(root);
        this.stage = stage;
        if (stage.getStyle() != stageStyle && !stage.isShowing()) {
            stage.initStyle(stageStyle);
        }
        root.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            dragOffsetX = event.getScreenX() - stage.getX();
            dragOffsetY = event.getScreenY() - stage.getY();
        });
        root.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            stage.setX(event.getScreenX() - dragOffsetX);
            stage.setY(snapEnabled ? Math.max(0, event.getScreenY() - dragOffsetY) : event.getScreenY() - dragOffsetY);
        });
    }

    public BorderlessScene(Stage stage, StageStyle stageStyle, Parent root, double minWidth, double minHeight) {
        this(stage, stageStyle, root);
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
    }

    /** The library ships a default stylesheet of its own; this stand-in adds none, so nothing is removed. */
    public void removeDefaultCSS() {
    }

    /** With snapping on, a dragged window stops at the top edge of the screen. */
    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }

    public void setResizable(boolean resizable) {
        stage.setResizable(resizable);
    }
}
