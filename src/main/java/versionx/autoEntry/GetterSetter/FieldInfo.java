/*
 * Describes one form field built from a Firebase DataSnapshot by addField. addField copies the
 * snapshot's key and name into the Base superclass, then reads the type and required flag, and the
 * print flag, size and sort order when present. It also builds a case-insensitive map from option
 * labels to option keys. The dcml, srch, edt, fieldTyp and value properties are only ever set
 * through their setters.
 */
package versionx.autoEntry.GetterSetter;

import com.google.firebase.database.DataSnapshot;

import java.util.Iterator;
import java.util.TreeMap;

public class FieldInfo extends Base {
    private String typ,fieldTyp, value, size;
    private boolean print,mandatory,dcml,srch,edt;
    /**
     * Stays at the int default 0 when the snapshot has no "o" child.
     */
    private int order;
    private TreeMap<String,String> options;

    public boolean isPrint() {
        return print;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    public boolean isDcml() {
        return dcml;
    }

    public void setDcml(boolean dcml) {
        this.dcml = dcml;
    }

    public boolean isEdt() {
        return edt;
    }

    public void setEdt(boolean edt) {
        this.edt = edt;
    }

    public boolean isSrch() {
        return srch;
    }

    public void setSrch(boolean srch) {
        this.srch = srch;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getFieldTyp() {
        return fieldTyp;
    }

    public void setFieldTyp(String fieldTyp) {
        this.fieldTyp = fieldTyp;
    }

    public TreeMap<String, String> getOptions() {
        return options;
    }

    public void setOptions(TreeMap<String, String> options) {
        this.options = options;
    }

    /**
     * The snapshot must carry a boolean "req" child: it is read without a hasChild check, and a
     * missing child yields null, which cannot be unboxed into setMandatory. "print", "size" and
     * "o" are only read when present, so the defaults false, null and 0 remain otherwise.
     */
    public static FieldInfo addField(DataSnapshot fields) {
        FieldInfo info = new FieldInfo();
        info.setKey(fields.getKey());
        info.setNm(fields.child("nm").getValue(String.class));
        info.setMandatory(fields.child("req").getValue(Boolean.class));
        info.setTyp(fields.child("typ").getValue(String.class));
        if(fields.hasChild("print")){
            info.setPrint(fields.child("print").getValue(Boolean.class));
        }

        // option label -> option key, labels compared ignoring case
        Iterator optionIterator = fields.child("opt").getChildren().iterator();
        // Built with a comparator, so iteration runs alphabetically by label ignoring case, and
        // labels that differ only in case count as the same key.
        TreeMap<String,String> options = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        while (optionIterator.hasNext()) {
            DataSnapshot data = (DataSnapshot) optionIterator.next();
            // Each child's value becomes the label and its child key becomes the value. For
            // children a="Red" and b="red", the second put finds the existing "Red" entry, so the
            // map ends up as {"Red" -> "b"}.
            options.put(data.getValue().toString(),data.getKey());
        }
        info.setOptions(options);
        if(fields.hasChild("size")) {
            info.setSize(fields.child("size").getValue(String.class));
        }
        // The order "o" is optional too; fields without it come first.
        if(fields.hasChild("o")) {
            info.setOrder(fields.child("o").getValue(Integer.class));
        }
        return info;
    }
}
