/*
 * The Bmob user extended with profile fields and the scooter lock code, so reading or saving a
 * User carries them along with the account. The numeric fields are boxed, so an unset value reads
 * as null rather than 0.
 */
package com.mellalix.hxscooter.beans;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;

/**
 * The app's user record: the account plus profile fields and the scooter lock code.
 */
public class User extends BmobUser {
    private String nickname;
    private BmobFile avatar;
    private String sex;
    /**
     * Boxed Integer, so an unset height is null instead of 0.
     */
    private Integer height;
    /**
     * Boxed for the same reason as height.
     */
    private Integer weight;
    private BmobDate birthday;
    /**
     * Held as text, so a code such as 0123 keeps its leading zero.
     */
    private String lockcode;
    private String phone;
    /**
     * Held apart from phone; SetProfileActivity likewise receives the country code and the number
     * as separate values.
     */
    private String countrycode;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public BmobFile getAvatar() {
        return avatar;
    }

    public void setAvatar(BmobFile avatar) {
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public BmobDate getBirthday() {
        return birthday;
    }

    public void setBirthday(BmobDate birthday) {
        this.birthday = birthday;
    }

    public String getLockcode() {
        return lockcode;
    }

    public void setLockcode(String lockcode) {
        this.lockcode = lockcode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }
}
