package fr.ac6.mcu.debug.ui.views.periphRegister;

import fr.ac6.mcu.ide.core.svd.Device;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the peripheral register tree of a CMSIS-SVD device: root, peripheral groups (SVD
 * groupName, or the peripheral name when it has none, sorted by name), peripherals (sorted by
 * name), registers and fields (in description order).
 */
public class PeriphRegisterTreeLoader {

	/**
	 * The loader has no state and is never instantiated; only the static methods are used.
	 */
	private PeriphRegisterTreeLoader() {
	}

	/**
	 * Each call builds a new tree. A device with no peripherals gives a root with no children.
	 */
	public static PeriphRegisterTreeRoot loadRegister(Device device) {
		// TreeMap orders the groups by plain String comparison, which is case-sensitive, so "GPIO"
		// sorts before "adc".
		Map<String, List<Device.Peripheral>> groups = new TreeMap<>();
		for (Device.Peripheral p : device.getPeripherals()) {
			// A peripheral with an empty groupName is grouped under its own name. It therefore
			// shares a group with any peripheral whose groupName equals that name.
			String group = p.getGroupName().isEmpty() ? p.getName() : p.getGroupName();
			groups.computeIfAbsent(group, g -> new ArrayList<>()).add(p);
		}
		PeriphRegisterTreeRoot root = new PeriphRegisterTreeRoot(device.getName());
		for (Map.Entry<String, List<Device.Peripheral>> g : groups.entrySet()) {
			List<Device.Peripheral> peripherals = g.getValue();
			// This sorts the list held in the map in place. Peripherals with equal names keep
			// their device order.
			peripherals.sort(Comparator.comparing(Device.Peripheral::getName));
			List<String> names = new ArrayList<>();
			peripherals.forEach(p -> names.add(p.getName()));
			// The group description lists its peripherals in sorted order, for example "TIM1,
			// TIM2, TIM3".
			PeriphRegisterTreePeriphGroup group = new PeriphRegisterTreePeriphGroup(g.getKey(), String.join(", ", names));
			for (Device.Peripheral p : peripherals)
				group.addChild(loadPeripheral(p));
			root.addChild(group);
		}
		return root;
	}

	private static PeriphRegisterTreePeriph loadPeripheral(Device.Peripheral p) {
		PeriphRegisterTreePeriph periph = new PeriphRegisterTreePeriph(p.getName(), p.getDescription(), p.getBaseAddress());
		for (Device.Register r : p.getRegisters()) {
			PeriphRegisterTreeRegister register = new PeriphRegisterTreeRegister(r.getName(), r.getDescription(),
					r.getAddressOffset(), r.getSize(), r.getAccess(), r.getResetValue());
			for (Device.Field f : r.getFields()) {
				// Sorted by value, so that values 0..n-1 match the positions in the editor's list
				List<Device.EnumeratedValue> values = new ArrayList<>(f.getEnumeratedValues());
				values.sort(Comparator.comparingLong(Device.EnumeratedValue::getValue));
				Map<String, Long> interpretations = new LinkedHashMap<>();
				// The values are already sorted, so when two enumerated values share a name,
				// putIfAbsent keeps the lower value.
				values.forEach(v -> interpretations.putIfAbsent(v.getName(), v.getValue()));
				register.addChild(new PeriphRegisterTreeField(f.getName(), f.getDescription(), f.getBitOffset(),
						f.getBitWidth(), f.getAccess(), interpretations));
			}
			periph.addChild(register);
		}
		return periph;
	}
}
