package com.pridebex.clientandroid;

import java.util.ArrayList;

/**
 * Builds small XML trees for the PBX: tags are kept in a flat list and addressed by index, with
 * 65535 as the parent index of a root tag.
 */
public class XmlIo {

    public static final int NO_PARENT = 65535;

    private static class Tag {
        int parent;
        String name;
        ArrayList<String[]> attribs = new ArrayList<String[]>();
    }

    private ArrayList<Tag> tags = new ArrayList<Tag>();

    public int add_tag(int parent, String name) {
        Tag tag = new Tag();
        tag.parent = parent;
        tag.name = name;
        tags.add(tag);
        return tags.size() - 1;
    }

    public void add_attrib(int tag, String name, String value) {
        tags.get(tag).attribs.add(new String[]{name, value});
    }

    public void add_attrib_bool(int tag, String name, boolean value) {
        add_attrib(tag, name, value ? "true" : "false");
    }

    public void encode_to_string(int tag, StringBuilder sb) {
        Tag t = tags.get(tag);
        sb.append('<').append(t.name);
        for (String[] attrib : t.attribs) {
            sb.append(' ').append(attrib[0]).append("='");
            escape(attrib[1], sb);
            sb.append('\'');
        }
        boolean children = false;
        for (int i = tag + 1; i < tags.size(); i++) {
            if (tags.get(i).parent == tag) {
                if (!children)
                    sb.append('>');
                children = true;
                encode_to_string(i, sb);
            }
        }
        if (children)
            sb.append("</").append(t.name).append('>');
        else
            sb.append("/>");
    }

    private static void escape(String value, StringBuilder sb) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '\'': sb.append("&apos;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c); break;
            }
        }
    }
}
