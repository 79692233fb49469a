package com.bluetooth.communication;

import static org.junit.Assert.*;

import org.junit.Test;

public class StatusVariableTest {
    @Test
    public void messageRoundTrips() {
        StatusVariable status = StatusVariable.fromMessage("L,2,130,1");
        assertEquals("L", status.getAction());
        assertEquals(2, status.getRotation());
        assertEquals(130, status.getSpeed());
        assertEquals(1, status.getGear());
        assertEquals("L,2,130,1", status.toMessage());
    }

    @Test
    public void aMessageWithoutFourFieldsGivesTheDefaults() {
        assertEquals("E,0,0,1", StatusVariable.fromMessage("M,0,10").toMessage());
        assertEquals("E,0,0,1", StatusVariable.fromMessage("M,0,10,1,5").toMessage());
    }

    @Test
    public void setSpeedClamps() {
        StatusVariable status = new StatusVariable();
        status.setSpeed(250);
        assertEquals(240, status.getSpeed());
        status.setSpeed(-5);
        assertEquals(0, status.getSpeed());
    }

    @Test
    public void actionFollowsRotationAndGear() {
        String[] forward = {"R", "M", "L"};
        String[] backward = {"Y", "B", "X"};
        StatusVariable status = new StatusVariable();
        for (int rotation = -1; rotation <= 1; rotation++) {
            status.setRotation(rotation * 2);
            status.setGear(1);
            status.updateActionFromRotationAndGear();
            assertEquals(forward[rotation + 1], status.getAction());
            status.setGear(0);
            status.updateActionFromRotationAndGear();
            assertEquals(backward[rotation + 1], status.getAction());
        }
    }

    @Test
    public void copyIsIndependent() {
        StatusVariable status = new StatusVariable("F", 1, 50, 0);
        StatusVariable copy = status.copy();
        status.setSpeed(60);
        assertEquals("F,1,50,0", copy.toMessage());
    }
}
