package com.nortetix.ddr.model.summary;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from the package name. A class added to the
 * package needs a create method here to be found that way.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * A public no-arg constructor lets JAXB instantiate the registry reflectively.
     */
    public ObjectFactory() {
    }

    /**
     * Create a new ValueLists instance.
     * 
     * @return ValueLists instance
     */
    public ValueLists createValueLists() {
        // Each create method returns a new, empty instance. All count and child fields start null.
        return new ValueLists();
    }

    /**
     * Create a new Privileges instance.
     * 
     * @return Privileges instance
     */
    public Privileges createPrivileges() {
        return new Privileges();
    }

    /**
     * Create a new Relationships instance.
     * 
     * @return Relationships instance
     */
    public Relationships createRelationships() {
        return new Relationships();
    }

    /**
     * Create a new FileReferences instance.
     * 
     * @return FileReferences instance
     */
    public FileReferences createFileReferences() {
        return new FileReferences();
    }

    /**
     * Create a new CustomMenus instance.
     * 
     * @return CustomMenus instance
     */
    public CustomMenus createCustomMenus() {
        return new CustomMenus();
    }

    /**
     * Create a new File instance.
     * 
     * @return File instance
     */
    public File createFile() {
        return new File();
    }

    /**
     * Create a new CustomFunctions instance.
     * 
     * @return CustomFunctions instance
     */
    public CustomFunctions createCustomFunctions() {
        return new CustomFunctions();
    }

    /**
     * Create a new Scripts instance.
     * 
     * @return Scripts instance
     */
    public Scripts createScripts() {
        return new Scripts();
    }

    /**
     * Create a new Layouts instance.
     * 
     * @return Layouts instance
     */
    public Layouts createLayouts() {
        return new Layouts();
    }

    /**
     * Create a new Accounts instance.
     * 
     * @return Accounts instance
     */
    public Accounts createAccounts() {
        return new Accounts();
    }

    /**
     * Create a new CustomMenuSets instance.
     * 
     * @return CustomMenuSets instance
     */
    public CustomMenuSets createCustomMenuSets() {
        return new CustomMenuSets();
    }

    /**
     * Create a new ExtendedPrivileges instance.
     * 
     * @return ExtendedPrivileges instance
     */
    public ExtendedPrivileges createExtendedPrivileges() {
        return new ExtendedPrivileges();
    }

    /**
     * Create a new BaseTables instance.
     * 
     * @return BaseTables instance
     */
    public BaseTables createBaseTables() {
        return new BaseTables();
    }

    /**
     * Create a new Tables instance.
     * 
     * @return Tables instance
     */
    public Tables createTables() {
        return new Tables();
    }

    /**
     * Create a new SummaryReport instance.
     * 
     * @return SummaryReport instance
     */
    public SummaryReport createSummaryReport() {
        // The report's file list is not built here. It appears on the first getFile call.
        return new SummaryReport();
    }

}
