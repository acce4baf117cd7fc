/*
 * Names the status codes of a device-data workflow, and each constant carries a fixed integer
 * returned by getValue. The enum is package-private, so only classes in this package can use it.
 * Constants are not declared in numeric order, so ordinal() does not match getValue and only
 * getValue gives the code.
 */
package com.mellarel.app.pacific.Quavivex;

enum GtbEvent {

    STATE_NONE(-1),
    UUID_ERROR(-2),

    UUID_SUCCESS(0),
    /**
     * From 1 to 24 each item has an odd FOUND or SUCCESS code followed by its even ERROR code one
     * higher, e.g. ACCESS_POINT_FOUND 1 and ACCESS_POINT_ERROR 2.
     */
    ACCESS_POINT_FOUND(1),
    ACCESS_POINT_ERROR(2),
    IUuidProvider_FOUND(3),
    IUuidProvider_ERROR(4),
    ActionConfiguration_FOUND(5),
    ActionConfiguration_ERROR(6),
    GlobalConfiguration_FOUND(7),
    GlobalConfiguration_ERROR(8),
    write_ACTION_payload_SUCCESS(9),
    write_ACTION_payload_ERROR(10),
    BlindConfiguration_FOUND(11),
    BlindConfiguration_ERROR(12),
    LightConfiguration_FOUND(13),
    LightConfiguration_ERROR(14),
    LightLiveData_FOUND(15),
    LightLiveData_ERROR(16),
    ActionLiveData_FOUND(17),
    ActionLiveData_ERROR(18),
    BlindLiveData_FOUND(19),
    BlindLiveData_ERROR(20),
    GlobalLiveData_FOUND(21),
    GlobalLiveData_ERROR(22),
    write_payload_SUCCESS(23),
    write_payload_ERROR(24),
    /**
     * From 30 on the pairing flips, so SUCCESS codes are even and ERROR codes odd; 25 to 29 are
     * not assigned.
     */
    write_payload_global_light_intensity_SUCCESS(30),
    write_payload_global_light_intensity_ERROR(31),
    write_payload_global_light_to_AUTO_SUCCESS(32),
    write_payload_global_light_to_AUTO_ERROR(33),

    /**
     * Each group code is the matching global code plus 100, e.g. global light intensity 30 becomes
     * group 130 and global blind level 38 becomes 138. Fan speed 34 to 37 has no group
     * counterpart, which leaves 134 to 137 unassigned.
     */
    write_payload_groups_light_intensity_SUCCESS(130),
    write_payload_groups_light_intensity_ERROR(131),
    write_payload_groups_light_to_AUTO_SUCCESS(132),
    write_payload_groups_light_to_AUTO_ERROR(133),

    write_payload_fan_speed_SUCCESS(34),
    write_payload_fan_speed_ERROR(35),
    write_payload_fan_speed_to_AUTO_SUCCESS(36),
    write_payload_fan_speed_to_AUTO_ERROR(37),
    write_payload_global_blind_level_SUCCESS(38),
    write_payload_global_blind_level_ERROR(39),
    write_payload_global_blind_level_to_AUTO_SUCCESS(40),
    write_payload_global_blind_level_to_AUTO_ERROR(41),
    write_payload_global_blind_rotation_SUCCESS(42),
    write_payload_global_blind_rotation_ERROR(43),
    write_payload_global_blind_rotation_to_AUTO_SUCCESS(44),
    write_payload_global_blind_rotation_to_AUTO_ERROR(45),

    write_payload_groups_blind_level_SUCCESS(138),
    write_payload_groups_blind_level_ERROR(139),
    write_payload_groups_blind_level_to_AUTO_SUCCESS(140),
    write_payload_groups_blind_level_to_AUTO_ERROR(141),
    write_payload_groups_blind_rotation_SUCCESS(142),
    write_payload_groups_blind_rotation_ERROR(143),
    write_payload_groups_blind_rotation_to_AUTO_SUCCESS(144),
    write_payload_groups_blind_rotation_to_AUTO_ERROR(145),
    write_payload_global_tempreature_setpoint_SUCCESS(46),
    write_payload_global_tempreature_setpoint_ERROR(47);


    /**
     * Set once by the constructor; the codes are all distinct, so each one maps back to exactly
     * one constant.
     */
    private int value;

    GtbEvent(int val){
        this.value = val;
    }

    public int getValue(){
        return this.value;
    }
}
