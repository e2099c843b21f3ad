package com.dorrodex.jabit.models;

/**
 * One entry of the theme picker: string and drawable resources to show, and the value stored in
 * the "theme" setting.
 */
public final class Theme {
    /**
     * Resource ids, not text or images. Resolve them through a Context before showing them.
     */
    public final int name;
    public final int description;
    public final int image;
    public final String settingsName;

    public Theme(int name, int description, int image, String settingsName) {
        this.name = name;
        this.description = description;
        this.image = image;
        this.settingsName = settingsName;
    }
}
