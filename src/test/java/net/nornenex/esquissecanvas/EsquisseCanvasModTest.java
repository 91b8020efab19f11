/*
 * Loads both mods and checks what loading left in the host: the canvas item is a CanvasItem, the
 * canvas_data component type has both a save codec and a stream codec, the three payloads to the
 * server are registered, and the parent's art supplies tab lists the canvas. Loading happens in
 * Play's static initializer, so the test starts a game through Play first.
 */
package net.nornenex.esquissecanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.Host;

import net.nornenex.esquissecanvas.data.CanvasData;
import net.nornenex.esquissecanvas.item.custom.CanvasItem;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class EsquisseCanvasModTest {

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    @Test
    void loadingRegistersItemComponentPayloadsAndTabEntry() {
        Play.start(false);

        Object canvas = Host.registry(Registries.ITEM).get(id("esquissecanvas", "canvas"));
        assertInstanceOf(CanvasItem.class, canvas);
        DataComponentType<?> canvasData = Host.registry(Registries.DATA_COMPONENT_TYPE).get(id("esquissecanvas", "canvas_data"));
        assertNotNull(canvasData.codec());
        assertNotNull(canvasData.streamCodec());
        assertEquals(CanvasData.EMPTY, canvasData.codec().decode(""));
        // The payload name is passed as the failure message, so a missing registration reports
        // which one is absent.
        for (String payload : List.of("save", "add_piece", "add_sticker")) {
            assertTrue(Host.serverBoundPayloads().contains(id("esquissecanvas", payload)), payload);
        }
        // List equality checks both content and order, so the tab must contain the canvas and
        // nothing else.
        assertEquals(List.of(canvas), Host.tabContents(id("esquissemod", "art_supplies")));
    }
}
