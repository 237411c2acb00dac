/*
 * Stand-in for the control framework's AgentPersistenceService (see README, stubs/).
 */
package org.galvirio.ccs.services;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.commons.annotations.Persist;

/**
 * Keeps an agent's @Persist fields across restarts, in the folder of FOLDER_PROPERTY. A list field
 * is one file, named after the agent and the field, with each element's toString() on a line of
 * its own, read back through the element class's String constructor.
 */
public class AgentPersistenceService {

    public static final String FOLDER_PROPERTY = "org.galvirio.ccs.persistence.folder";

    private final Agent agent;

    public AgentPersistenceService(Agent agent) {
        this.agent = agent;
    }

    /**
     * Fills the @Persist fields from what was persisted, if anything was.
     */
    @SuppressWarnings("unchecked")
    public void load() {
        try {
            for (Field field : persistedFields()) {
                if (Files.exists(file(field))) {
                    Class<?> elementClass = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    Constructor<?> constructor = elementClass.getConstructor(String.class);
                    List<Object> list = (List<Object>) field.get(agent);
                    list.clear();
                    for (String line : Files.readAllLines(file(field))) {
                        list.add(constructor.newInstance(line));
                    }
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("cannot load the persisted fields of " + agent.getAgentInfo().getName(), ex);
        }
    }

    public void persistNow() {
        try {
            for (Field field : persistedFields()) {
                List<String> lines = new ArrayList<>();
                for (Object element : (List<?>) field.get(agent)) {
                    lines.add(element.toString());
                }
                Files.createDirectories(file(field).getParent());
                Files.write(file(field), lines);
            }
        } catch (Exception ex) {
            throw new RuntimeException("cannot persist the fields of " + agent.getAgentInfo().getName(), ex);
        }
    }

    private List<Field> persistedFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : agent.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Persist.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private Path file(Field field) {
        String folder = System.getProperty(FOLDER_PROPERTY, Paths.get(System.getProperty("user.home"), ".ccs-persistence").toString());
        return Paths.get(folder, agent.getAgentInfo().getName() + "." + field.getName());
    }
}
