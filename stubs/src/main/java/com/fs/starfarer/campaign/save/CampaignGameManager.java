/*
 * Stand-in for the game's CampaignGameManager: starts a new game, saves the sector with Java
 * serialization (kept in memory under the save's name) and loads it back.
 */
package com.fs.starfarer.campaign.save;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.campaign.CampaignEngine;
import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.campaign.VoidArg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CampaignGameManager {
    private final Map<String, byte[]> saves = new HashMap<String, byte[]>();

    /** New game: builds the sector into the state. */
    public String o00000(SaveReturn params, CampaignState state) {
        CampaignEngine engine = CampaignEngine.createNew();
        state.setEngine(engine);
        Global.setSector(engine);
        return "new";
    }

    public String save(String name, CampaignEngine engine) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(engine);
        out.close();
        saves.put(name, bytes.toByteArray());
        return name;
    }

    /** Load: reads the named save into target.loaded and makes it the sector. */
    public String o00000(String name, VoidArg progress, CampaignEngine.o target, boolean a, boolean b)
            throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(saves.get(name)));
        target.loaded = (CampaignEngine) in.readObject();
        in.close();
        Global.setSector(target.loaded);
        return name;
    }
}
