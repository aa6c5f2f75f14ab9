package dk.daldelia.android.videomeeting.model;

/**
 * One page of the getting-started introduction: resource ids of its title, text and picture.
 */
public class GettingStartedPage {

    private final Integer title;
    private final Integer text;
    private final Integer image;

    public GettingStartedPage(int title, int text, int image) {
        this.title = title;
        this.text = text;
        this.image = image;
    }

    public Integer getTitle() {
        return title;
    }

    public Integer getText() {
        return text;
    }

    public Integer getImage() {
        return image;
    }
}
