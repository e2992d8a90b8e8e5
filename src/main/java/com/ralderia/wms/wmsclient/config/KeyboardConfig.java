/*
 * Holds the keyboard shortcut table read from the "keyboard" section of the settings JSON: a list
 * of mappings under "mappings", each pairing a "shortcut" text with an "action" id. When Jackson
 * reads a mapping, the "shortcut" value goes through setShortcut, which parses it into a JavaFX
 * KeyCombination. When it writes one, getShortcut renders that combination's name instead of the
 * stored text. A mapping built with the two-argument constructor has a combination but no stored
 * shortcut text.
 */
package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public class KeyboardConfig {

    public static class KeyboardMapping{

        @JsonIgnore
        private KeyCombination keyCombination;

        @JsonProperty("shortcut")
        private String shortcut;

        @JsonProperty("action")
        private String actionId;

        public KeyboardMapping() {
        }

        public KeyboardMapping(KeyCombination keyCombination, String actionId) {
            this.keyCombination = keyCombination;
            this.actionId = actionId;
        }

        public KeyCombination getKeyCombination() {
            return keyCombination;
        }

        public void setKeyCombination(KeyCombination keyCombination) {
            this.keyCombination = keyCombination;
        }

        public String getActionId() {
            return actionId;
        }

        public void setActionId(String actionId) {
            this.actionId = actionId;
        }

        public String getShortcut(){
            return keyCombination.getName();
        }

        /**
         * Splits the text on "+": every piece before the last is a modifier name, and the last is
         * the key name passed to KeyCode.getKeyCode. Example: "Ctrl+Shift+F5" gives modifiers
         * "Ctrl" and "Shift" and key "F5". Modifier names match regardless of case. Names other
         * than shift, ctrl and alt are ignored, and meta always stays up.
         */
        public void setShortcut(String shortcut) {
            this.shortcut = shortcut;
            int startpos = 0;
            int endpos = 0;

            List<String> modnames = new ArrayList();


            while(true){
                endpos = shortcut.indexOf("+", startpos);

                if (endpos >= 0){
                    modnames.add(shortcut.substring(startpos, endpos));
                    startpos = endpos + 1;
                } else {
                    // Ключ получен
                    break;
                }
            }

            String keyName = shortcut.substring(startpos);

            KeyCombination.ModifierValue shift = KeyCombination.ModifierValue.UP;
            KeyCombination.ModifierValue ctrl = KeyCombination.ModifierValue.UP;
            KeyCombination.ModifierValue alt = KeyCombination.ModifierValue.UP;
            KeyCombination.ModifierValue modShortcut  = KeyCombination.ModifierValue.UP;
            KeyCombination.ModifierValue meta  = KeyCombination.ModifierValue.UP;

            for(int i=0; i< modnames.size(); i++){
                if (modnames.get(i).toLowerCase().equals("shift")) shift = KeyCombination.ModifierValue.DOWN;
                // Ctrl marks both the control modifier and the platform shortcut modifier as down.
                if (modnames.get(i).toLowerCase().equals("ctrl")) {
                    ctrl = KeyCombination.ModifierValue.DOWN;
                    modShortcut = KeyCombination.ModifierValue.DOWN;
                }
                if (modnames.get(i).toLowerCase().equals("alt")) alt = KeyCombination.ModifierValue.DOWN;
            }

            KeyCombination kc = new KeyCodeCombination(KeyCode.getKeyCode(keyName),
                    shift, ctrl, alt, meta, modShortcut);

            keyCombination = kc;

        }

        @Override
        public String toString() {
            return keyCombination.getName() + " : " + actionId;
        }
    }

    @JsonProperty("mappings")
    private final List<KeyboardMapping> keyboardMappingList = new ArrayList<KeyboardMapping>();

    public KeyboardConfig() {
    }

    public List<KeyboardMapping> getKeyboardMappingList() {
        return keyboardMappingList;
    }

}
