package com.bluetooth.communication;

/**
 * StatusVariable class to store separate status values for action, rotation, speed, and gear
 */
public class StatusVariable {
    private String action; // E, M, L, R, B, X, Y
    private int rotation;  // rotation angle of steering wheel
    private int speed;     // speed value, clamped to 0..240 by the setter
    private int gear;      // 1 for forward, anything else for reverse

    public StatusVariable() {
        this.action = "E";
        this.rotation = 0;
        this.speed = 0;
        this.gear = 1; // Default to forward
    }

    public StatusVariable(String action, int rotation, int speed, int gear) {
        this.action = action;
        this.rotation = rotation;
        // Unlike setSpeed, this stores speed unclamped, so fromMessage can produce values outside
        // 0..240.
        this.speed = speed;
        this.gear = gear;
    }

    // Getters and setters
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = Math.max(0, Math.min(240, speed));
    }

    public int getGear() {
        return gear;
    }

    public void setGear(int gear) {
        this.gear = gear;
    }

    // Convert to string format for transmission
    // Format: "M,0,100,1" where "M" = action, "0" = rotation, "100" = speed, "1" = gear
    public String toMessage() {
        // action must not contain a comma, or fromMessage would see more than four fields and fall
        // back to defaults.
        return action + "," + rotation + "," + speed + "," + gear;
    }

    // Parse from string format
    public static StatusVariable fromMessage(String message) {
        // Requires exactly four fields, e.g. "M,0,100,1". Anything else returns the defaults. A
        // non-numeric field makes Integer.parseInt throw NumberFormatException.
        String[] parts = message.split(",");
        if (parts.length == 4) {
            return new StatusVariable(
                parts[0],
                Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3])
            );
        }
        return new StatusVariable();
    }

    // Derives the action code from rotation and gear
    public void updateActionFromRotationAndGear() {
        // Only gear 1 counts as forward; 0, 2 or any other value selects the reverse codes.
        if (gear == 1) { // Forward gear
            // Negative rotation maps to "R" and positive to "L". For example, rotation -15 in gear
            // 1 gives "R".
            if (rotation < 0) {
                action = "R"; // Right rotation
            } else if (rotation > 0) {
                action = "L"; // Left rotation
            } else {
                action = "M"; // Middle position
            }
        } else { // Reverse gear
            if (rotation < 0) {
                action = "Y"; // Reverse Right
            } else if (rotation > 0) {
                action = "X"; // Reverse Left
            } else {
                action = "B"; // Reverse Middle
            }
        }
    }

    @Override
    public String toString() {
        return toMessage();
    }

    public StatusVariable copy() {
        // All fields are immutable or primitive, so the copy shares no mutable state.
        return new StatusVariable(this.action, this.rotation, this.speed, this.gear);
    }
}
