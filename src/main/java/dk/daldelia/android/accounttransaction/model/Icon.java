package dk.daldelia.android.accounttransaction.model;

import dk.daldelia.android.model.RestApiModel;

/**
 * A spending category's icon: the name of a drawable and its colour as hex without '#'.
 */
public class Icon implements RestApiModel {
    private static final long serialVersionUID = 1L;

    private String name;
    private String color;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
