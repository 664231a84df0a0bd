/*
 * Holds one direction string; a new value is merged with the current one when one of them is
 * "horizontal" and the other is "left" or "right".
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

public class DirectionState {
    private String direction;
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        if(this.direction != null) {
            List<String> both = new ArrayList<>();
            both.add(this.direction);
            both.add(direction);

            // The order of old and new values does not matter: current "horizontal" and new
            // "left", or the reverse, both store "left_horizontal".
            if(both.contains("horizontal") && both.contains("left")) {
                direction = "left_horizontal";
            }
            else if(both.contains("horizontal") && both.contains("right")) {
                direction = "right_horizontal";
            }
        }

        this.direction = direction;
    }
}
