/*
 * Pairs a fixed type string with the direction inherited from DirectionState.
 */
package abbi.io.abbisdk;

public class ArrowObject extends DirectionState {
    public String getType() {
        return type;
    }

    private String type;

    public ArrowObject(String type) {
        this.type = type;
    }
}
