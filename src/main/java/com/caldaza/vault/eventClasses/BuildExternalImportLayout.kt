package com.caldaza.vault.eventClasses

/**
 * Posted by PasswordFragment after unlocking when its tag is "passcode_fragment_ei";
 * ExternalImport builds its layout.
 */
class BuildExternalImportLayout
