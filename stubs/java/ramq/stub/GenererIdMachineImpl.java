/*
 * Stand-in du service GenererIdMachine de la RAMQ : l'agence authentifiée (HTTP basic) reçoit un
 * nouvel ID machine et un mot de passe, valides une fois la génération confirmée.
 */
package ramq.stub;

import java.rmi.RemoteException;

import javax.xml.rpc.holders.StringHolder;

import org.tempuri.GenerIdMachin_ws.GenererIdMachine.GenererIdMachineSoap;

public class GenererIdMachineImpl implements GenererIdMachineSoap {

	public void genererIDMachine(StringHolder codeErreur, String noAgence, String codeAgence, String passeAgence,
			StringHolder strIDMachine, StringHolder strMotDePasseMachine) throws RemoteException {
		String agence = ServeurRamq.agenceAuthentifiee();
		String[] compte = ServeurRamq.agences.get(agence);
		strIDMachine.value = "";
		strMotDePasseMachine.value = "";
		if (!agence.equals(noAgence) || !compte[0].equals(codeAgence) || !compte[1].equals(passeAgence)) {
			codeErreur.value = ServeurRamq.erreurs("", "GEN01", "L'agence " + noAgence + " ne correspond pas au code et au mot de passe donnés.");
			return;
		}
		synchronized (ServeurRamq.machines) {
			strIDMachine.value = "M" + ServeurRamq.numero();
			strMotDePasseMachine.value = ServeurRamq.motDePasse();
			ServeurRamq.machines.put(strIDMachine.value, new String[] { agence, null, strMotDePasseMachine.value });
		}
		codeErreur.value = "";
	}

	public void confirmerGenerationIDMachine(StringHolder codeErreur, String noAgence, String strIDMachine,
			String strMotDePasseMachine) throws RemoteException {
		String agence = ServeurRamq.agenceAuthentifiee();
		synchronized (ServeurRamq.machines) {
			String[] machine = ServeurRamq.machines.get(strIDMachine);
			if (machine == null || !machine[0].equals(agence) || !agence.equals(noAgence) || machine[2] == null
					|| !machine[2].equals(strMotDePasseMachine)) {
				codeErreur.value = "GEN02 : génération de l'ID " + strIDMachine + " inconnue pour l'agence " + noAgence;
				return;
			}
			machine[1] = machine[2];
			machine[2] = null;
		}
		codeErreur.value = "";
	}
}
