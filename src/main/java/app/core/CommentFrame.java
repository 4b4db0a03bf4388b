/*
 * Holds an ID3 comment frame with the id COMM, storing language, description and text. Any of the
 * three may be null. Equality, hashing and toString all use the three values.
 */
package app.core;

import java.util.Objects;

public final class CommentFrame extends Id3Frame {
    public final String description;
    public final String language;
    public final String text;

    public CommentFrame(String language, String description, String text) {
        super("COMM");
        this.language = language;
        this.description = description;
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class is compared, so an instance of a subclass never equals a CommentFrame.
        if (obj == null || CommentFrame.class != obj.getClass()) {
            return false;
        }
        CommentFrame commentFrame = (CommentFrame) obj;
        if (!Objects.equals(this.description, commentFrame.description) || !Objects.equals(this.language, commentFrame.language) || !Objects.equals(this.text, commentFrame.text)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int descriptionHash;
        int languageHash;
        String str = this.language;
        int textHash = 0;
        if (str != null) {
            languageHash = str.hashCode();
        } else {
            languageHash = 0;
        }
        // 527 is 17*31, the usual start of a 31-multiplier hash. Fields are mixed in the order
        // language, description, text, and a null field adds 0.
        int result = (527 + languageHash) * 31;
        String str2 = this.description;
        if (str2 != null) {
            descriptionHash = str2.hashCode();
        } else {
            descriptionHash = 0;
        }
        int result2 = (result + descriptionHash) * 31;
        String str3 = this.text;
        if (str3 != null) {
            textHash = str3.hashCode();
        }
        return result2 + textHash;
    }

    @Override
    public final String toString() {
        // The id field comes from Id3Frame, so it is always COMM here.
        return this.id + ": language=" + this.language + ", description=" + this.description + ", text=" + this.text;
    }
}
