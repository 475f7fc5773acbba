package com.welsabex.android.api.models;

import android.util.SparseArray;

import com.welsabex.android.channels.messages.models.Member;

/**
 * A chat user: the signed-in user with his organizations and permissions, a private-message
 * partner or a search hit. Gson reads and writes it through UserDeserializer, so the fields carry
 * no Gson annotations.
 */
public class User {

    private int id;
    private String username;
    private String firstName;
    private String lastName;
    private String displayName;
    private String avatarUrl;
    /**
     * One of the UserStatusUtils status codes; -1 while unknown.
     */
    private int status = -1;
    private boolean active;
    private boolean readOnly;
    private String skypeUsername;
    private String skypeForBusinessEmail;
    private String whatIDo;
    private String phoneNumber;
    private String email;
    /**
     * Id of the private-message channel between the current user and this user; null while none
     * exists.
     */
    private Integer pmChannelId;
    private String language;
    private Boolean hideEmailField;
    private Integer role;
    /**
     * HTML with the matched part of the name marked, sent with search results; null otherwise.
     */
    private String highlight;
    /**
     * Starts at the defaults, so a user built by hand still answers the known permissions.
     */
    private UserPermissions permissions = new UserPermissions();
    /**
     * The user's organizations keyed by organization id.
     */
    private SparseArray<Organization> organizationsSparseArray = new SparseArray<>();

    /**
     * Builds a user from a member row of a search or member list, for screens that take a User.
     * Fields a member does not carry stay at their defaults.
     */
    public static User fromMember(Member member) {
        User user = new User();
        user.setId(member.getId());
        user.setUsername(member.getUsername());
        user.setDisplayName(member.getDisplayName());
        user.setAvatarUrl(member.getAvatarUrl());
        user.setStatus(member.getStatus());
        user.setPmChannelId(member.getPm());
        user.highlight = member.getHighlight();
        return user;
    }

    //region Get/set
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public String getSkypeUsername() {
        return skypeUsername;
    }

    public void setSkypeUsername(String skypeUsername) {
        this.skypeUsername = skypeUsername;
    }

    public String getSkypeForBusinessEmail() {
        return skypeForBusinessEmail;
    }

    public void setSkypeForBusinessEmail(String skypeForBusinessEmail) {
        this.skypeForBusinessEmail = skypeForBusinessEmail;
    }

    public String getWhatIDo() {
        return whatIDo;
    }

    public void setWhatIDo(String whatIDo) {
        this.whatIDo = whatIDo;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getPmChannelId() {
        return pmChannelId;
    }

    public void setPmChannelId(Integer pmChannelId) {
        this.pmChannelId = pmChannelId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * An unset flag (the server sent none) counts as not hidden.
     */
    public boolean getHideEmailField() {
        return hideEmailField != null && hideEmailField;
    }

    public void setHideEmailField(Boolean hideEmailField) {
        this.hideEmailField = hideEmailField;
    }

    public Integer getRole() {
        return role;
    }

    public void setRole(Integer role) {
        this.role = role;
    }

    public String getHighlight() {
        return highlight;
    }

    /**
     * Null for a permission name UserPermissions does not know.
     */
    public Boolean getPermission(String permissionName) {
        return permissions.getPermission(permissionName);
    }

    public UserPermissions getAllPermissions() {
        return permissions;
    }

    public void setPermissions(UserPermissions permissions) {
        this.permissions = permissions;
    }

    public SparseArray<Organization> getOrganizationsSparseArray() {
        return organizationsSparseArray;
    }

    public void setOrganizationsSparseArray(SparseArray<Organization> organizationsSparseArray) {
        this.organizationsSparseArray = organizationsSparseArray;
    }
    //endregion
}
