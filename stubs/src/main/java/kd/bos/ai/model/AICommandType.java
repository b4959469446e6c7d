// Stand-in for the host platform: the kinds of commands sent to the AI assistant's client.
package kd.bos.ai.model;

public enum AICommandType {
    OPEN_MENU("openMenu");

    private final String command;

    AICommandType(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
