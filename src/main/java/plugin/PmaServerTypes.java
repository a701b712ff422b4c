/*
 * The kinds of server: the local one (START), a core server (CORE), and the cloud service (CLOUD).
 */
package plugin;

public enum PmaServerTypes
{
    START, CORE, CLOUD
}
