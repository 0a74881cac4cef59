package cyledex.net.synctuneswirelessnew.common;

import cyledex.net.synctuneswirelessnew.InfoDisplayManager;

/**
 * One card of the main screen's list: title, text, icon with its tint, and an optional button
 * whose tag tells which help action it starts.
 */
public class Person
{
    String name;
    String age;
    int photoId;
    int color;
    String buttonText;
    InfoDisplayManager.HELP_BUTTONS tagButton;

    public Person(String name, String age, int photoId, int color, String buttonText, InfoDisplayManager.HELP_BUTTONS tagButton)
    {
        this.name = name;
        this.age = age;
        this.photoId = photoId;
        this.color = color;
        this.buttonText = buttonText;
        this.tagButton = tagButton;
    }
}
