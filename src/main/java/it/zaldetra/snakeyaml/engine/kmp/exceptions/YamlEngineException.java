package it.zaldetra.snakeyaml.engine.kmp.exceptions;

/**
 * Base of the YAML engine's exceptions.
 */
public class YamlEngineException extends RuntimeException {
}
