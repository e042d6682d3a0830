package ch.renvilia.readerplusmanager;

import java.io.Serializable;

/**
 * A serializable set of reader configuration values, made of eight independent boolean flags whose
 * names carry the numbers 0 to 7, plus two ints for switch time and switch type. Each field has a
 * plain getter and setter with no checks, so every flag starts false and both ints start 0.
 * Nothing here packs the flags into a bit field or limits the ints to a range. Any conversion to
 * the reader's own format has to happen in the caller.
 */
public class ReaderParameters implements Serializable {
    /**
     * A fixed id keeps already serialized instances readable while the fields change compatibly.
     * Changing it makes older data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2242648514522794539L;

    /**
     * Each flag is stored and set on its own. Setting one never changes another.
     */
    private boolean bit0_impulsemode;
    private boolean bit1_retrigger;
    private boolean bit2_saveunauthorizedevents;
    private boolean bit3_eventsavemode;
    private boolean bit4_switchrelais;
    private boolean bit5_readerbuttonswitchrelais;
    private boolean bit6_readerbuttontag0;
    private boolean bit7_sendtransponderevents;

    /**
     * Any int is accepted, including negatives. Units and allowed values are not checked here.
     */
    private int switchtime;
    private int switchtype;

    public boolean isBit0_impulsemode() {
        return bit0_impulsemode;
    }

    public void setBit0_impulsemode(boolean bit0_impulsemode) {
        this.bit0_impulsemode = bit0_impulsemode;
    }

    public boolean isBit1_retrigger() {
        return bit1_retrigger;
    }

    public void setBit1_retrigger(boolean bit1_retrigger) {
        this.bit1_retrigger = bit1_retrigger;
    }

    public boolean isBit2_saveunauthorizedevents() {
        return bit2_saveunauthorizedevents;
    }

    public void setBit2_saveunauthorizedevents(boolean bit2_saveunauthorizedevents) {
        this.bit2_saveunauthorizedevents = bit2_saveunauthorizedevents;
    }

    public boolean isBit3_eventsavemode() {
        return bit3_eventsavemode;
    }

    public void setBit3_eventsavemode(boolean bit3_eventsavemode) {
        this.bit3_eventsavemode = bit3_eventsavemode;
    }

    public boolean isBit4_switchrelais() {
        return bit4_switchrelais;
    }

    public void setBit4_switchrelais(boolean bit4_switchrelais) {
        this.bit4_switchrelais = bit4_switchrelais;
    }

    public boolean isBit5_readerbuttonswitchrelais() {
        return bit5_readerbuttonswitchrelais;
    }

    public void setBit5_readerbuttonswitchrelais(boolean bit5_readerbuttonswitchrelais) {
        this.bit5_readerbuttonswitchrelais = bit5_readerbuttonswitchrelais;
    }

    public boolean isBit6_readerbuttontag0() {
        return bit6_readerbuttontag0;
    }

    public void setBit6_readerbuttontag0(boolean bit6_readerbuttontag0) {
        this.bit6_readerbuttontag0 = bit6_readerbuttontag0;
    }

    public boolean isBit7_sendtransponderevents() {
        return bit7_sendtransponderevents;
    }

    public void setBit7_sendtransponderevents(boolean bit7_sendtransponderevents) {
        this.bit7_sendtransponderevents = bit7_sendtransponderevents;
    }

    public int getSwitchtime() {
        return switchtime;
    }

    public void setSwitchtime(int switchtime) {
        this.switchtime = switchtime;
    }

    public int getSwitchtype() {
        return switchtype;
    }

    public void setSwitchtype(int switchtype) {
        this.switchtype = switchtype;
    }

}
