/*
 * Mutable record of one command for a device: the device name and SIM number, the command set,
 * name, text and type, and optional schedule fields. It travels between activities as a Parcelable
 * intent extra under EXTRA_MSG_INFO. The no-arg constructor and empty() reset every field to "", 0
 * or false with type SMS. putcmd overwrites only the command half and putsch only the schedule
 * half. The Parcel constructor must read the fields in exactly the order that writeToParcel writes
 * them.
 */
package application.salupogsm;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable {
    /**
     * Intent extra key under which both activities store and read the Parcelable message.
     */
    public static final String EXTRA_MSG_INFO = "msgInfo";
    /**
     * Values for command_type. PagerCommandListActivity handles CALL and DTMF specially and sends
     * every other value down its default path.
     */
    public static final int SMS   = 0;
    public static final int DTMF  = 1;
    public static final int CALL = 2;
    public static final int GROUP  = 3;

    public String device_name;
    public String device_sim;
    public String command_set;
    public String command_name;
    public String command_text;
    public int command_type;

    public int schedule_id;
    public String schedule_date;
    public String schedule_time;
    public String schedule_days;
    public boolean schedule_enable;

    public Message() {
        device_name = "";
        device_sim = "";
        command_set = "";
        command_name = "";
        command_text = "";
        command_type = SMS;

        schedule_id = 0;
        schedule_date = "";
        schedule_time = "";
        schedule_days = "";
        schedule_enable = false;
    }

    /**
     * Sets all eleven fields at once; unlike the no-arg constructor, null strings are stored as
     * given.
     */
    public Message(String dev_name, String dev_sim, String cmd_set, String cmd_name, String cmd_text, int cmd_type,
                   int sch_id, String sch_date, String sch_time, String sch_days, boolean enable) {
        device_name = dev_name;
        device_sim = dev_sim;
        command_set = cmd_set;
        command_name = cmd_name;
        command_text = cmd_text;
        command_type = cmd_type;

        schedule_id = sch_id;
        schedule_date = sch_date;
        schedule_time = sch_time;
        schedule_days = sch_days;
        schedule_enable = enable;
    }

    /**
     * Leaves the schedule fields untouched, so a message can be re-targeted without losing its
     * schedule.
     */
    public void putcmd(String dev_name, String dev_sim, String cmd_set, String cmd_name, String cmd_text, int cmd_type) {
        device_name = dev_name;
        device_sim = dev_sim;
        command_set = cmd_set;
        command_name = cmd_name;
        command_text = cmd_text;
        command_type = cmd_type;
    }

    public void putsch(int sch_id, String sch_date, String sch_time, String sch_days, boolean enable) {
        schedule_id = sch_id;
        schedule_date = sch_date;
        schedule_time = sch_time;
        schedule_days = sch_days;
        schedule_enable = enable;
    }

    /**
     * Returns the object to the same state as the no-arg constructor, so one instance can be
     * reused.
     */
    public void empty() {
        device_name = "";
        device_sim = "";
        command_set = "";
        command_name = "";
        command_text = "";
        command_type = SMS;

        schedule_id = 0;
        schedule_date = "";
        schedule_time = "";
        schedule_days = "";
        schedule_enable = false;
    }

    /**
     * Reads fields in the same sequence writeToParcel writes them; reordering either side shifts
     * every later value.
     */
    public Message(Parcel in) {
        device_name = in.readString();
        device_sim = in.readString();
        command_set = in.readString();
        command_name = in.readString();
        command_text = in.readString();
        command_type = in.readInt();

        schedule_id = in.readInt();
        schedule_date = in.readString();
        schedule_time = in.readString();
        schedule_days = in.readString();
        // The boolean travels as a byte written as 1 or 0, and any nonzero byte reads back as
        // true.
        schedule_enable = in.readByte() != 0;

    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(device_name);
        dest.writeString(device_sim);
        dest.writeString(command_set);
        dest.writeString(command_name);
        dest.writeString(command_text);
        dest.writeInt(command_type);

        dest.writeInt(schedule_id);
        dest.writeString(schedule_date);
        dest.writeString(schedule_time);
        dest.writeString(schedule_days);
        dest.writeByte((byte) (schedule_enable ? 1 : 0));
    }

    @Override
    public String toString() {

        return null;
    }

    /**
     * Android locates this field by the name CREATOR to rebuild Message objects from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
