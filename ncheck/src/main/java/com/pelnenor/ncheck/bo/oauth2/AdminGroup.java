/*
 * Entity for the admingroup table linking an OAuth2User to a UserGroup and a Person it
 * administers, with a readwrite flag. The named entity graph lets a query fetch user, group and
 * person in one load, overriding the lazy user link. The SqlResultSetMapping lets a native query
 * returning the four columns build AdminGroup objects through the four-argument constructor. That
 * constructor fills each relation with a stub that holds only its id. Equality and hashing use the
 * database id alone.
 */
package com.pelnenor.ncheck.bo.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.Table;

@NamedEntityGraph(name = "ALL_ADMIN_GROUP_PROPERTIES",
        attributeNodes = {@NamedAttributeNode("user"),
                @NamedAttributeNode("adminGroup"),
                @NamedAttributeNode("adminPerson")})

// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "AdminGroupMapping", classes = @ConstructorResult(targetClass = AdminGroup.class, columns = {
        @ColumnResult(name = "assigned_group_id", type = Long.class), @ColumnResult(name = "assigned_person_id", type = Long.class),
        @ColumnResult(name = "user_id", type = Long.class), @ColumnResult(name = "readwrite", type = Boolean.class)}))
@Entity
@Table(name = "admingroup")
public class AdminGroup extends BaseTimestampEntity implements Serializable {
    private static final long serialVersionUID = 4879015877219715901L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // Optional link to the UserGroup being administered; the constructor below leaves it null when
    // the group id is null.
    @ManyToOne
    @JoinColumn(name = "assigned_group_id")
    private UserGroup adminGroup;

    @ManyToOne
    @JoinColumn(name = "assigned_person_id")
    private Person adminPerson;

    // Loaded lazily unless the ALL_ADMIN_GROUP_PROPERTIES graph is applied.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private OAuth2User user;

    public AdminGroup() {
    }

    // Each non-null id becomes a new, unloaded object carrying only that id, and a null id leaves
    // the relation null. For example (5L, null, 9L, true) gives a group stub with groupId 5, no
    // person, a user stub with id 9, and readwrite true. A null readwrite throws
    // NullPointerException when it is unboxed for setReadWrite.
    public AdminGroup(Long groupId, Long personId, Long userId, Boolean readwrite) {
        if (groupId != null) {
            UserGroup ag = new UserGroup();
            ag.setGroupId(groupId);
            setAdminGroup(ag);
        }
        if (personId != null) {
            Person ap = new Person();
            ap.setPersonId(personId);
            setAdminPerson(ap);
        }
        if (userId != null) {
            OAuth2User u = new OAuth2User();
            u.setId(userId);
            setUser(u);
        }
        setReadWrite(readwrite);
    }

    // The field initializer runs before the constructor body, so setReadWrite in the row
    // constructor overrides this false default.
    @Column(nullable = false)
    private boolean readwrite = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UserGroup getAdminGroup() {
        return adminGroup;
    }

    public void setAdminGroup(UserGroup adminGroup) {
        this.adminGroup = adminGroup;
    }

    public Person getAdminPerson() {
        return adminPerson;
    }

    public void setAdminPerson(Person adminPerson) {
        this.adminPerson = adminPerson;
    }

    public boolean isReadWrite() {
        return readwrite;
    }

    public void setReadWrite(boolean readWrite) {
        this.readwrite = readWrite;
    }

    public OAuth2User getUser() {
        return user;
    }

    public void setUser(OAuth2User user) {
        this.user = user;
    }

    // An unsaved instance with a null id hashes to 0.
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by id alone; an instance with a null id equals only itself.
        if (obj instanceof AdminGroup) {
            AdminGroup ag = (AdminGroup) obj;
            return ag == this || (id != null && id.equals(ag.getId()));
        }

        return false;
    }

}
