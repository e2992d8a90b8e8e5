package com.ralderia.wms.wmsclient.scene.utils;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets an undecorated stage be resized by dragging its edges and corners. The stage must already
 * have its scene. A stage that is not resizable, maximized or full screen is left alone.
 */
public class ResizeHelper {

    /**
     * Width in pixels of the band along each edge where a drag resizes.
     */
    private static final int BORDER = 5;

    public static void addResizeListener(Stage stage) {
        ResizeListener listener = new ResizeListener(stage);
        Scene scene = stage.getScene();
        scene.addEventFilter(MouseEvent.MOUSE_MOVED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_PRESSED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_DRAGGED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_RELEASED, listener);
        scene.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, listener);
    }

    private static class ResizeListener implements EventHandler<MouseEvent> {
        private final Stage stage;
        private Cursor cursor = Cursor.DEFAULT;
        private boolean resizing;
        private double startScreenX, startScreenY, startX, startY, startWidth, startHeight;

        ResizeListener(Stage stage) {
            this.stage = stage;
        }

        @Override
        public void handle(MouseEvent event) {
            EventType<? extends MouseEvent> type = event.getEventType();
            Scene scene = stage.getScene();
            if (!stage.isResizable() || stage.isMaximized() || stage.isFullScreen()) {
                setCursor(scene, Cursor.DEFAULT);
                return;
            }
            if (MouseEvent.MOUSE_MOVED.equals(type)) {
                setCursor(scene, cursorAt(event.getSceneX(), event.getSceneY(), scene.getWidth(), scene.getHeight()));
            } else if (MouseEvent.MOUSE_EXITED_TARGET.equals(type)) {
                if (!resizing) {
                    setCursor(scene, Cursor.DEFAULT);
                }
            } else if (MouseEvent.MOUSE_PRESSED.equals(type)) {
                if (cursor != Cursor.DEFAULT) {
                    resizing = true;
                    startScreenX = event.getScreenX();
                    startScreenY = event.getScreenY();
                    startX = stage.getX();
                    startY = stage.getY();
                    startWidth = stage.getWidth();
                    startHeight = stage.getHeight();
                    event.consume();
                }
            } else if (MouseEvent.MOUSE_DRAGGED.equals(type)) {
                if (resizing) {
                    resize(event.getScreenX() - startScreenX, event.getScreenY() - startScreenY);
                    event.consume();
                }
            } else if (MouseEvent.MOUSE_RELEASED.equals(type)) {
                resizing = false;
            }
        }

        /**
         * Right and bottom edges change only the size; left and top edges also move the stage so
         * that the opposite edge stays put. The size never goes below the stage's minimum.
         */
        private void resize(double dx, double dy) {
            double minWidth = Math.max(stage.getMinWidth(), 2 * BORDER);
            double minHeight = Math.max(stage.getMinHeight(), 2 * BORDER);
            if (cursor == Cursor.E_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.SE_RESIZE) {
                stage.setWidth(Math.max(minWidth, startWidth + dx));
            }
            if (cursor == Cursor.W_RESIZE || cursor == Cursor.NW_RESIZE || cursor == Cursor.SW_RESIZE) {
                double width = Math.max(minWidth, startWidth - dx);
                stage.setX(startX + startWidth - width);
                stage.setWidth(width);
            }
            if (cursor == Cursor.S_RESIZE || cursor == Cursor.SE_RESIZE || cursor == Cursor.SW_RESIZE) {
                stage.setHeight(Math.max(minHeight, startHeight + dy));
            }
            if (cursor == Cursor.N_RESIZE || cursor == Cursor.NE_RESIZE || cursor == Cursor.NW_RESIZE) {
                double height = Math.max(minHeight, startHeight - dy);
                stage.setY(startY + startHeight - height);
                stage.setHeight(height);
            }
        }

        private static Cursor cursorAt(double x, double y, double width, double height) {
            boolean left = x < BORDER;
            boolean right = x > width - BORDER;
            boolean top = y < BORDER;
            boolean bottom = y > height - BORDER;
            if (top && left) return Cursor.NW_RESIZE;
            if (top && right) return Cursor.NE_RESIZE;
            if (bottom && left) return Cursor.SW_RESIZE;
            if (bottom && right) return Cursor.SE_RESIZE;
            if (left) return Cursor.W_RESIZE;
            if (right) return Cursor.E_RESIZE;
            if (top) return Cursor.N_RESIZE;
            if (bottom) return Cursor.S_RESIZE;
            return Cursor.DEFAULT;
        }

        /**
         * Touches the scene cursor only when the edge under the mouse changes, so a cursor set by
         * other code is kept while the mouse moves inside the window.
         */
        private void setCursor(Scene scene, Cursor newCursor) {
            if (newCursor != cursor) {
                cursor = newCursor;
                scene.setCursor(newCursor);
            }
        }
    }
}
